package com.dravilix.game;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Shares a PNG and text through the system chooser and reports the outcome to a native callback.
 */
public class Sharing
{
	BaseActivity _Activity;
	long _Callback;
	
	public Sharing(BaseActivity activity)
	{
		this._Activity = activity;
	}
	
	/**
	 * A callback value of 0 suppresses the report. The selected app package is always null here.
	 */
	private void sharingComplete(final long callback, final boolean success, final String optionalSelectedAppPackage)
	{
		if (callback != 0)
		{
			this._Activity.executeCallback(new Runnable()
			{
				@Override
				public void run()
				{
					Game.sharingComplete(callback, success, optionalSelectedAppPackage);
				}
			});
		}
	}
	
	/**
	 * Asks for storage access first. The share itself is started on the UI thread only once access
	 * is granted. A denial reports success=false with no package.
	 */
	public void shareTextAndPNG(final String text, final byte[] pngData, final long callback)
	{
		this._Activity.grantPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, new BaseActivity.PermissionHandler()
		{
			@Override
			public void permissionGranded()
			{
				_Activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						shareTextAndPNGInternal(text, pngData, callback);
					}
				});
			}
			@Override
			public void permissionDenied(String permission)
			{
				sharingComplete(callback, false, null);
			}
		});
	}
	private void shareTextAndPNGInternal(String text, byte[] pngData, long callback)
	{
		try
		{
			// android entry: android.permission.WRITE_EXTERNAL_STORAGE
			String dir = Environment.getExternalStorageDirectory() + File.separator + "share.png";
			File f = new File(dir);

			try (FileOutputStream out = new FileOutputStream(f))
			{
				out.write(pngData);
				out.flush();
			}

			Intent i = new Intent();
			i.setAction(Intent.ACTION_SEND);
			i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
			i.putExtra(Intent.EXTRA_TEXT, text);
			i.setType("image/png");
			i.putExtra("callback", callback);

			// Stored for sharingComplete, which expects request code 1002.
			this._Callback = callback;
			// TODO: Try and fetch the package name of whatever the user selected.
			Intent chooser = Intent.createChooser(i, "Share to...");
			startActivityForResultWithLog(this._Activity, chooser, 1002);
		}
		catch (Exception e)
		{
			sharingComplete(callback, false, null);
		}
	}
	
	/**
	 * RESULT_OK is passed on with success=true and RESULT_CANCELED with success=false. Any other
	 * result code sends no callback but still clears the pending one.
	 */
	public void sharingComplete(int requestCode, int resultCode, Intent data)
	{
		long callback = this._Callback;
		this._Callback = 0;
		
		if (resultCode == Activity.RESULT_OK)
		{
			sharingComplete(callback, true, null);
		}
		else if (resultCode == Activity.RESULT_CANCELED)
		{
			sharingComplete(callback, false, null);
		}
	}

	// SafeDK wrapper around startActivityForResult
	public static void startActivityForResultWithLog(BaseActivity activity,
			Intent intent, int requestCode)
	{
		Logger.d("SafeDK-Special|SafeDK: Call> Lcom/dravilix/game/BaseActivity;->startActivityForResult(Landroid/content/Intent;I)V");
		if (intent == null)
		{
			return;
		}
		activity.startActivityForResult(intent, requestCode);
	}
	
}
