/*
 * Drives the native game from the GL thread. After a surface is created, the next onSurfaceChanged
 * initialises the game, and later calls only report the new size. Each frame sleeps to hold the
 * preferred frame rate, runs work queued from other threads, then updates and draws. While paused,
 * frames do nothing and queued work waits.
 */
package com.dravilix.game;

import android.content.Context;
import android.content.res.AssetManager;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class BaseRenderer implements GLSurfaceView.Renderer
{
    private GLSurfaceView _SurfaceView;

    private Context _Context;
    private AssetManager _AssetManager;
    /**
     * Set when a surface is created and consumed by the next onSurfaceChanged, which then picks
     * Game.init over Game.changed.
     */
    private boolean _SurfaceCreated = false;
    private boolean _Paused = false;
    private int _PreferredFrameRate = 60;
    /**
     * Holds a System.nanoTime value despite the name; 0 means there is no previous frame, so no
     * sleep is done.
     */
    private long _LastUpdateTimeMS = 0;

    /**
     * Filled by queueRunnable from any thread and drained only on the GL thread in onDrawFrame,
     * each holding its lock.
     */
    private List<Runnable> _Runnables;

    public BaseRenderer(GLSurfaceView surfaceView, Context context)
    {
        this._Context = context;
        this._SurfaceView = surfaceView;
        this._Runnables = new ArrayList<>();
    }

    public void queueRunnable(Runnable runnable)
    {
        synchronized (this._Runnables)
        {
            this._Runnables.add(runnable);
        }
    }

    public void setPaused(boolean paused)
    {
        this._Paused = paused;

        // Clearing the timestamp makes the first frame after a resume run at once instead of
        // sleeping against a stale time.
        if(!paused)
            this._LastUpdateTimeMS = 0;
    }

    public void setPreferredFrameRate(int fps)
    {
        this._PreferredFrameRate = fps;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        this._SurfaceCreated = true;
        gl.glDisable(GL10.GL_DITHER);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h)
    {
        gl.glDisable(GL10.GL_DITHER);

        if(!this._SurfaceCreated)
        {
            Game.changed(w, h);
        }
        else
        {
            this._SurfaceCreated = false;

            // Game files go to the app's external files directory when storage is mounted and that
            // directory exists, else to internal storage.
            File externalFilesDir = Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState()) ?
                this._Context.getExternalFilesDir(null) : null;
            String absolutePath = externalFilesDir != null ? externalFilesDir.getAbsolutePath() :
                this._Context.getFilesDir().getAbsolutePath();

            this._AssetManager = this._Context.getAssets();

            // 50 dip converted to pixels, e.g. 100 on a density-2.0 screen.
            float spriteSizeDip = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                    this._Context.getResources().getDisplayMetrics());
            Game.init(w, h, this._AssetManager, absolutePath, spriteSizeDip);
        }
    }

    @Override
    public void onDrawFrame(GL10 unused)
    {
        if (!this._Paused)
        {
            if (this._LastUpdateTimeMS > 0)
            {
                // At 60 fps the budget is 1000/60 = 16 ms; if 10 ms passed since the last frame it
                // sleeps 6 ms, and if 16 or more passed it does not sleep.
                long sleepTimeMS = (1000 / this._PreferredFrameRate);
                long updateTimeMS =
                    (System.nanoTime() - this._LastUpdateTimeMS) / (1000 * 1000);

                if (updateTimeMS < sleepTimeMS)
                {
                    try
                    {
                        Thread.sleep(sleepTimeMS - updateTimeMS);
                    }
                    catch (Exception e)
                    {
                        Log.e("game", e.getLocalizedMessage());
                    }
                }
            }

            this._LastUpdateTimeMS = System.nanoTime();

            List<Runnable> runnables;
            // The list is copied and cleared under the lock, then run outside it, so a runnable
            // can queue more work without waiting on the lock; that work runs on the next frame.
            synchronized (this._Runnables)
            {
                runnables = new ArrayList<>(this._Runnables);
                this._Runnables.clear();
            }
            for(Runnable runnable : runnables)
                runnable.run();

            Game.update();
            Game.draw();
        }
    }
}
