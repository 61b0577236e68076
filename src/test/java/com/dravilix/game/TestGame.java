package com.dravilix.game;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.PlayStore;
import com.dravilix.engine.EngineCalls;
import com.dravilix.engine.ShadowGame;
import com.dravilix.sudoku.Sudoku;
import com.torverel.ivorysdk.core.Ivory_Java;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Launches the game from a fresh SDK and store, and runs its frames as the GL thread would. */
final class TestGame
{
    static ActivityController<Sudoku> start()
    {
        return start(null);
    }

    static ActivityController<Sudoku> start(Intent intent)
    {
        // A fresh SDK, store and call log for each launch, so no state carries over between tests.
        Ivory_Java.Instance = new Ivory_Java();
        PlayStore.reset();
        EngineCalls.clear();
        // Every WebView navigation continues unless a test sets otherwise.
        ShadowGame.navigationResult = WebViewManager.NavigationResultContinue;
        return Robolectric.buildActivity(Sudoku.class, intent).setup();
    }

    static Sudoku launch()
    {
        return start().get();
    }

    /** Waits until the GL thread has run the events queued to it, as touches and keys are. */
    static void glEvents(BaseActivity activity) throws InterruptedException
    {
        // Counts down on the GL thread once the events queued before it have run.
        CountDownLatch done = new CountDownLatch(1);
        activity._View.queueEvent(done::countDown);
        // Returns after 5 seconds even if the GL thread has not got there.
        done.await(5, TimeUnit.SECONDS);
    }

    /** Runs what the main thread has posted, then one frame. */
    static void frame(BaseActivity activity)
    {
        // Idling first lets results posted to the main thread reach the renderer in this frame.
        shadowOf(Looper.getMainLooper()).idle();
        activity._View._Renderer.onDrawFrame(null);
    }
}
