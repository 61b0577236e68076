/*
 * Lets the user pick an image with a system ACTION_PICK activity and hands it to the game as
 * encoded bytes. pickPhoto stores the limits, flags, output format and native callback handle,
 * then starts the picker. photoPickerComplete then decodes the chosen image, fits it to the
 * limits, optionally squares it, encodes it as PNG or JPEG and reports through
 * photoPickerCallback. A single field holds the pending handle, so one request is tracked at a
 * time.
 */
package com.dravilix.game;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.safedk.android.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class PhotoPicker
{
	BaseActivity _Activity;
	long _Callback;
	int _PickerFormat;
	boolean _Crop;
	boolean _Square;
	int _MaximumWidth;
	int _MaximumHeight;
	
	static final int PICKER_FORMAT_PNG = 0;
	static final int PICKER_FORMAT_JPG = 1;

	public PhotoPicker(BaseActivity activity)
	{
		this._Activity = activity;
	}

	/**
	 * A handle of 0 sends nothing; otherwise Game.photoPickerComplete is run through the
	 * activity's executeCallback.
	 */
	private void photoPickerCallback(final long callback, final boolean cancel, final byte[] photo) {
		
		if (callback != 0) {
			this._Activity.executeCallback(new Runnable() {
				
				@Override
				public void run() {
					Game.photoPickerComplete(callback, cancel, photo);
				}
			});
		}
	}

	public boolean pickPhoto(long callback, int pickerFormat, boolean crop,
			boolean square, boolean selectedFromGallery, int width, int height) {

		this._PickerFormat = pickerFormat;
		this._Crop = crop;
		this._Square = square;
		this._MaximumWidth = width;
		this._MaximumHeight = height;
		
		try {
			
			// TODO: Currently selectedFromGallery is ignored.
			
			Intent i = new Intent(android.content.Intent.ACTION_PICK);
	        i.setType("image/*");     
	        
			this._Callback = callback;
			startActivityForResultWithLog(this._Activity, i, 1003);
		} catch (Exception e) {
			// If starting the picker throws, the game is told at once with cancel false and no
			// photo.
			photoPickerCallback(callback, false, null);
			return false;
		}

		return true;
	}

	protected Bitmap cropImage(Bitmap source, int width, int height) {
		
		// Takes a centred window no larger than the source: 800x600 with a 400x400 limit gives
		// 400x400 at x 200, y 100. The source is recycled, so callers must use only the returned
		// bitmap.
		int corpWidth	= Math.min(source.getWidth(), width);
		int corpHeight	= Math.min(source.getHeight(), height);
		
		int x = (source.getWidth()	- corpWidth) / 2;
		int y = (source.getHeight()	- corpHeight) / 2;
		
		Bitmap cropped = Bitmap.createBitmap(source, x, y, corpWidth, corpHeight);
		source.recycle();
		
		return cropped;
	}
	
	protected Bitmap rescaleImage(Bitmap source, int width, int height) {

		// Keeps the aspect ratio and never enlarges: 800x600 into 400x400 gives scale min(0.5,
		// 0.667) = 0.5, so 400x300.
		float scale = Math.min((float) width / source.getWidth(), (float) height / source.getHeight());
		scale = Math.min(1.0f, scale);
		
		int w = Math.min(width , Math.round(source.getWidth() * scale));
		int h = Math.min(height, Math.round(source.getHeight() * scale));
		
		Bitmap scaled = Bitmap.createScaledBitmap(source, w, h, true);
		source.recycle();
		
		return scaled;
	}

	public void photoPickerComplete(int requestCode, int resultCode, Intent data) {

		// The handle is read and cleared first so the result is delivered once; result codes other
		// than OK and canceled report nothing.
		long cb = this._Callback;
		this._Callback = 0;
		byte[] photo = null;
		
		if (resultCode == Activity.RESULT_CANCELED) {
			
			photoPickerCallback(cb, true, null);
		
		} else if (resultCode == Activity.RESULT_OK) {

			try {

				Uri uri = data.getData();
				InputStream is = this._Activity.getContentResolver().openInputStream(uri);
				Bitmap bmp = BitmapFactory.decodeStream(is);
				is.close();
				
				if (bmp.getWidth() > this._MaximumWidth || bmp.getHeight() > this._MaximumHeight) {

					if (this._Crop) {
						bmp = cropImage(bmp, this._MaximumWidth, this._MaximumHeight);
					} else {
						bmp = rescaleImage(bmp, this._MaximumWidth, this._MaximumHeight);
					}
				}

				if (this._Square) {
					
					// Runs after the limit step and trims the longer side around the centre:
					// 400x300 becomes 300x300.
					int size = Math.min(bmp.getWidth(), bmp.getHeight());
					
					if (!(bmp.getWidth() == size && bmp.getHeight() == size)) {
						bmp = cropImage(bmp, size, size);
					}
				}	
				
				if (this._PickerFormat == PhotoPicker.PICKER_FORMAT_JPG) {
					
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					bmp.compress(Bitmap.CompressFormat.JPEG, 60, buffer);
					photo = buffer.toByteArray();
					
				} else if (this._PickerFormat == PhotoPicker.PICKER_FORMAT_PNG) {
					
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					bmp.compress(Bitmap.CompressFormat.PNG, 100, buffer);
					photo = buffer.toByteArray();					
				}
				
				bmp.recycle();
								
			} catch (Exception e) {
				// Any failure, including a decode that returns no bitmap, leaves photo null, and
				// the callback below still fires with cancel false.
				e.printStackTrace();
			}

			photoPickerCallback(cb, false, photo);
		}
	}

	// SafeDK wrapper around startActivityForResult
	public static void startActivityForResultWithLog(BaseActivity activity,
			Intent intent, int requestCode) {
		Logger.d("SafeDK-Special|SafeDK: Call> Lcom/dravilix/game/BaseActivity;->startActivityForResult(Landroid/content/Intent;I)V");
		if (intent == null) {
			return;
		}
		activity.startActivityForResult(intent, requestCode);
	}
}
