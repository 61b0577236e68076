/*
 * A GL surface view that owns a BaseRenderer, passes pause, frame-rate and queued work to it, and
 * pairs renderer pausing with the native game's suspend and resume calls. Touch input is read on
 * the UI thread and replayed through GLSurfaceView.queueEvent on the GL thread, which also calls
 * update and draw.
 */
package com.dravilix.game;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

class BaseView extends GLSurfaceView
{
    BaseRenderer _Renderer;
    boolean _GameSuspended;

    public BaseView(Context context)
    {
        super(context);

        // Requests 8-bit red, green, blue and alpha channels with a 16-bit depth buffer and an
        // 8-bit stencil buffer.
        this.setEGLConfigChooser(8, 8, 8, 8, 16, 8);
        this.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        // Asks to keep the GL context across pause so GL resources need not be rebuilt on resume.
        this.setPreserveEGLContextOnPause(true);
        this._GameSuspended = false;
        // The renderer is assigned before setRenderer starts the GL thread, so _Renderer is set
        // before any renderer callback.
        this.setRenderer(this._Renderer = new BaseRenderer(this, context));
    }

    public void queueRunnable(Runnable runnable)
    {
        this._Renderer.queueRunnable(runnable);
    }

    /**
     * Only pauses the frame loop; the native game gets no suspend call here.
     */
    public void onDestroy()
    {
        this.setPaused(true);
    }

    public void suspendGame()
    {
        // The flag makes repeated suspend or resume calls no-ops, so the native game sees them
        // strictly alternating.
        if (!this._GameSuspended)
        {
            this._GameSuspended = true;
            // Frames stop before the game is told to suspend; on resume the game is told first,
            // then frames restart.
            this.setPaused(true);
            Game.onSuspend();
        }
    }

    public void resumeGame()
    {
        if (this._GameSuspended)
        {
            this._GameSuspended = false;
            Game.onResume();
            this.setPaused(false);
        }
    }

    public void setPreferredFrameRate(int fps)
    {
        this._Renderer.setPreferredFrameRate(fps);
    }

    public void setPaused(boolean paused)
    {
        this._Renderer.setPaused(paused);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event)
    {
        final int action = event.getActionMasked();
        final int actionIndex = event.getActionIndex();
        // Pointer ids are shifted by one, so the first finger reaches the native side as 1, not 0.
        final int pointerId = event.getPointerId(actionIndex) + 1;
        // This position belongs to the pointer that changed; for moves, the copy below supplies
        // every pointer instead.
        final int x = Math.round(event.getX(actionIndex));
        final int y = Math.round(event.getY(actionIndex));

        if(action == MotionEvent.ACTION_DOWN
                || action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_MOVE
                || action == MotionEvent.ACTION_CANCEL
                || action == MotionEvent.ACTION_POINTER_DOWN
                || action == MotionEvent.ACTION_POINTER_UP)
        {
            // The GL thread reads the move's pointers later, after the platform has moved or
            // reused the event, so it reads a copy of the event as it arrived.
            final MotionEvent copy = MotionEvent.obtain(event);
            queueEvent(new Runnable()
            {
                @Override
                public void run()
                {
                    switch (action)
                    {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_POINTER_DOWN:
                            Game.touchdown(pointerId, x, y);
                            break;

                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_POINTER_UP:
                            Game.touchup(pointerId, x, y);
                            break;

                        case MotionEvent.ACTION_MOVE:
                            int pointerCount = copy.getPointerCount();
                            // Each pointer is reported on its own, and a failure for one pointer
                            // is printed without stopping the rest.
                            for (int i = 0; i < pointerCount; i++)
                            {
                                try
                                {
                                    int id = copy.getPointerId(i) + 1;
                                    int mx = Math.round(copy.getX(i));
                                    int my = Math.round(copy.getY(i));
                                    Game.touchmove(id, mx, my);
                                }
                                catch(Throwable t)
                                {
                                    t.printStackTrace();
                                }
                            }
                            break;
                    }
                    // The copy is recycled for every action once the switch is done.
                    copy.recycle();
                }
            });
        }

        // Returns true for all actions so the view keeps receiving the rest of the gesture.
        return true;
    }
}
