/*
 * Plays videos as full-screen overlays keyed by their path and lets the game poll for completion.
 * playVideo records an entry in _VideoViews on the calling thread, then builds the views on the UI
 * thread. A file found among the assets plays through a MediaPlayer on a SurfaceView; anything
 * else plays through a VideoView on a raw resource, which is the only case that gets subtitles.
 * Listeners set the entry's initialized and videoDone flags, which isVideoDone reads; stopVideo
 * stops playback, ends subtitles, removes the overlay and drops the entry, and an optional skip
 * button calls it.
 */
package com.dravilix.game;

import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class VideoPlayer
{
	public final static int VideoLayerForeground = 0;
	public final static int VideoLayerBackground = 1;
	public final static int VideoStretchModeDefault		= 0;
	public final static int VideoStretchModeAspectFill	= 1;
	
	/**
	 * Per-call options; Path is both the asset or raw name and the key into _VideoViews, so a
	 * second playVideo with the same path replaces the earlier entry.
	 */
	public static class Parameters
	{
		String Path;
		boolean Loop;
		int  VideoLayer;
		int  VideoStretchMode;
		String SkipButtonImagePath;
		String SubtitlePath;
		boolean SubtitleDropShadow;
		int SubtitleFontColor;
	}
	/**
	 * State for one video. view points at whichever of videoView or surfaceView was created;
	 * player is set only on the asset route, which pause, resume and stop use to tell the routes
	 * apart.
	 */
	public static class InternalVideoPlayer
	{
		SurfaceView view;
		VideoView videoView;
		SurfaceView surfaceView;
		MediaPlayer player;
		boolean initialized;
		boolean videoDone;
		String path;
	}

	BaseActivity _Activity;
	// Filled on the game thread and emptied on the UI thread.
	Map<String, InternalVideoPlayer> _VideoViews = Collections.synchronizedMap(new HashMap<>());
	int _VideoCreateCount = 0;
	SubtitleView _SubtitleView;
	/**
	 * Maps a VideoView to its subtitle overlay so stopVideo can stop that overlay's timer;
	 * _SubtitleView holds only the most recent one.
	 */
	HashMap<VideoView, SubtitleView> _SubtitleViews = new HashMap<>();

	public VideoPlayer(BaseActivity activity)
	{
		this._Activity = activity;
	}
	
	/**
	 * The subtitle name is turned into a raw resource id by the activity's getResourceId, and the
	 * overlay is added to the video's layout.
	 */
	protected void setSubtitles(VideoView view, String subtitle, RelativeLayout layout)
	{
		this._SubtitleView = new SubtitleView(this._Activity, view, layout, this._Activity.getResourceId(subtitle));
		this._SubtitleViews.put(view, this._SubtitleView);
	}

	public void playVideo(final Parameters parameters)
	{
		this._VideoCreateCount++;
		final InternalVideoPlayer internalVideoPlayer = new InternalVideoPlayer();
		internalVideoPlayer.initialized = false;
		internalVideoPlayer.path = parameters.Path;
		internalVideoPlayer.videoDone = false;
		// The entry is registered before the UI work runs, so isVideoDone returns false from the
		// first poll rather than true for an unknown path.
		this._VideoViews.put(parameters.Path, internalVideoPlayer);

		this._Activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					final RelativeLayout layout = new RelativeLayout(VideoPlayer.this._Activity);

					// without an asset descriptor (openFd throws for a missing asset) the video is
					// played from /raw
					AssetFileDescriptor afd;
					try
					{
						afd = VideoPlayer.this._Activity.getAssets().openFd(parameters.Path);
					}
					catch (IOException e)
					{
						afd = null;
					}
					if (afd == null)
					{
						internalVideoPlayer.view = internalVideoPlayer.videoView = new VideoView(VideoPlayer.this._Activity);
						String pathName = parameters.Path.substring(0, parameters.Path.lastIndexOf('.'));
						String path = "android.resource://" + VideoPlayer.this._Activity.getPackageName() + "/raw/" + pathName;

						internalVideoPlayer.videoView.setOnCompletionListener(new OnCompletionListener()
						{
							@Override
							public void onCompletion(MediaPlayer mp)
							{
								// Also reached after an error before playback started.
								internalVideoPlayer.initialized = true;
								internalVideoPlayer.videoDone = true;
							}
						});
						internalVideoPlayer.videoView.setOnPreparedListener(new OnPreparedListener()
						{
							@Override
							public void onPrepared(final MediaPlayer mp)
							{
								mp.start();
								if (parameters.Loop) mp.setLooping(true);

								// poll until playback has actually started, then mark the player initialized
								Handler handler = new Handler();
								handler.post(new Runnable() {
									@Override
									public void run() {

										// A position of 0 means playback has not advanced yet, so
										// the check is re-posted every 50 ms; only once it moves
										// does isVideoDone start following videoDone.
										if (mp.getCurrentPosition() == 0) {
											Handler handler = new Handler();
											handler.postDelayed(this, 50);
										}
										else internalVideoPlayer.initialized = true;
									}
								});
							}
						});
						internalVideoPlayer.videoView.setVideoURI(Uri.parse(path));
					}
					else
					{
						internalVideoPlayer.view = internalVideoPlayer.surfaceView = new SurfaceView(VideoPlayer.this._Activity);
						internalVideoPlayer.player = new MediaPlayer();
						try
						{
							internalVideoPlayer.player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
						}
						finally
						{
							// The descriptor is closed whether or not setDataSource succeeds.
							afd.close();
						}

						// Stretch modes map to fit or fit-with-cropping; any other value leaves
						// the player's default.
						if (parameters.VideoStretchMode == VideoStretchModeDefault)
							internalVideoPlayer.player.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
						else if (parameters.VideoStretchMode == VideoStretchModeAspectFill)
							internalVideoPlayer.player.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);

						if (parameters.Loop) internalVideoPlayer.player.setLooping(true);

						internalVideoPlayer.surfaceView.getHolder().addCallback(new SurfaceHolder.Callback()
						{
							@Override
							public void surfaceCreated(SurfaceHolder holder)
							{
								// Playback output needs a surface, so the display is attached when
								// the surface appears and detached in surfaceDestroyed; the
								// scaling mode is reapplied after each attach and on size changes
								// so it stays in force.
								internalVideoPlayer.player.setDisplay(holder);
								if (parameters.VideoStretchMode == VideoStretchModeDefault)
									internalVideoPlayer.player.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
								else if (parameters.VideoStretchMode == VideoStretchModeAspectFill)
									internalVideoPlayer.player.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
							}

							@Override
							public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
							{
								internalVideoPlayer.player.setDisplay(holder);
								if (parameters.VideoStretchMode == VideoStretchModeDefault)
									internalVideoPlayer.player.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
								else if (parameters.VideoStretchMode == VideoStretchModeAspectFill)
									internalVideoPlayer.player.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
							}

							@Override
							public void surfaceDestroyed(SurfaceHolder holder)
							{
								internalVideoPlayer.player.setDisplay(null);
							}
						});

						internalVideoPlayer.player.setOnCompletionListener(new OnCompletionListener()
						{
							@Override
							public void onCompletion(MediaPlayer mp)
							{
								// Also reached after an error before playback started.
								internalVideoPlayer.initialized = true;
								internalVideoPlayer.videoDone = true;
							}
						});
						internalVideoPlayer.player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
							@Override
							public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
								if (parameters.VideoStretchMode == VideoStretchModeDefault)
									internalVideoPlayer.player.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
								else if (parameters.VideoStretchMode == VideoStretchModeAspectFill)
									internalVideoPlayer.player.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
							}
						});
						internalVideoPlayer.player.setOnPreparedListener(new OnPreparedListener()
						{
							@Override
							public void onPrepared(MediaPlayer mp)
							{
								// isVideoDone reports false until initialized is set: here for
								// an asset, once playback has started for a raw video.
								internalVideoPlayer.initialized = true;
								internalVideoPlayer.player.start();
							}
						});
						// Returning false lets MediaPlayer go on to call the completion listener
						// after an error, which marks the video initialized and done.
						internalVideoPlayer.player.setOnErrorListener(new OnErrorListener()
						{
							@Override
							public boolean onError(MediaPlayer mp, int what, int extra)
							{
								return false;
							}
						});
						// Preparation runs in the background; playback begins in onPrepared.
						internalVideoPlayer.player.prepareAsync();
					}
					if (parameters.VideoLayer == VideoLayerForeground)
					{
						// In the foreground layer the video surface is drawn as a media overlay,
						// above ordinary surface views; background videos keep the default order.
						internalVideoPlayer.view.setZOrderMediaOverlay(true);
					}

					layout.setTag("outer-layout");
					layout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
					layout.addView(internalVideoPlayer.view, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

					if (parameters.SkipButtonImagePath != null && !parameters.SkipButtonImagePath.isEmpty())
					{
						RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
						rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						ImageButton ib = new ImageButton(VideoPlayer.this._Activity);
						ib.setImageDrawable(VideoPlayer.this._Activity.getResources().getDrawable(VideoPlayer.this._Activity.getResourceId(parameters.SkipButtonImagePath)));
						ib.setLayoutParams(rlp);
						ib.setBackgroundColor(Color.TRANSPARENT);
						ib.setAlpha(0f);
						// The skip button is invisible at first and fades in over 500 ms after a 3
						// s delay.
						ib.animate().alpha(1.0f).setDuration(500).setStartDelay(3000).start();
						ib.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								VideoPlayer.this.stopVideo(parameters.Path);
							}
						});
						layout.addView(ib,
								new RelativeLayout.LayoutParams(
										LayoutParams.WRAP_CONTENT,
										LayoutParams.WRAP_CONTENT
								)
						);
					}

					// Subtitles read a VideoView's position, so asset videos ignore SubtitlePath.
					if (parameters.SubtitlePath != null)
					{
						if (internalVideoPlayer.videoView != null)
						{
							VideoPlayer.this.setSubtitles(internalVideoPlayer.videoView, parameters.SubtitlePath, layout);
						}
					}

					VideoPlayer.this._Activity.addContentView(layout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				}
				catch (Exception ex)
				{
					// On any failure while building the views the entry is dropped, so isVideoDone
					// then reports true for that path.
					if (VideoPlayer.this._VideoViews.containsKey(parameters.Path)) VideoPlayer.this._VideoViews.remove(parameters.Path);
					ex.printStackTrace();
				}
			}
		});
	}

	public void stopVideo(final String path)
	{
		this._Activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				InternalVideoPlayer player = VideoPlayer.this._VideoViews.get(path);
				if (player != null)
				{
					// Asset players are stopped here and released only after the views are
					// removed; raw videos use stopPlayback instead.
					if (player.player != null) player.player.stop();
					else player.videoView.stopPlayback();

					SubtitleView subtitle = VideoPlayer.this._SubtitleViews.get(player.view);
					if (subtitle != null)
					{
						subtitle.stop();
						VideoPlayer.this._SubtitleViews.remove(player.view);
					}

					// The video view's parent is the outer layout built in playVideo, and its
					// parent is the activity's content container, so removing the layout removes
					// the whole overlay, including the skip button and subtitles.
					ViewGroup layout = (ViewGroup)player.view.getParent();
					ViewGroup parent = (ViewGroup)layout.getParent(); // get the removed content view instead?
					parent.removeView(layout);
					if (player.player != null) player.player.release();
					VideoPlayer.this._VideoViews.remove(path);
				}
			}
		});
	}

	public void pauseVideo(String path)
	{
		// Runs on the calling thread and affects only asset videos; a VideoView-based video or an
		// unknown path is left as is.
		InternalVideoPlayer player = this._VideoViews.get(path);
		if (player != null)
			if (player.player != null)
				player.player.pause();
	}
	public void resumeVideo(String path)
	{
		InternalVideoPlayer player = this._VideoViews.get(path);
		if (player != null)
			if (player.player != null)
				player.player.start();
	}
	/**
	 * An unknown path counts as done, which covers videos already stopped or that failed to build;
	 * a known one stays not done until initialized is set, then follows videoDone.
	 */
	public boolean isVideoDone(String path)
	{
		InternalVideoPlayer player = this._VideoViews.get(path);
		if (player != null)
		{
			if (!player.initialized) return false;
			return player.videoDone;
		}
		return true;
	}
}
