/*
 * Robolectric tests that start a Sudoku activity and drive its renderer by hand, reading what
 * reached the native game from the calls EngineCalls records. They cover the first surface size
 * starting the game, frame order and throttling, callbacks queued from another thread, suspend and
 * resume, configuration changes, touches, keys, launch intents, and retries of the Games sign-in.
 * Each test starts from a fresh launch with the recorded calls cleared.
 */
package com.dravilix.game;

import static com.dravilix.game.TestGame.frame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.dravilix.engine.EngineCalls;
import com.dravilix.sudoku.Sudoku;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class GameLoopTest
{
    /**
     * Every GL10 method on this proxy returns null and does nothing, so renderer callbacks run
     * without a GL context.
     */
    private static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
        new Class<?>[]{GL10.class}, (proxy, method, args) -> null);

    private ActivityController<Sudoku> controller;
    private Sudoku sudoku;

    @Before
    public void launch()
    {
        controller = TestGame.start();
        sudoku = controller.get();
        // Clearing here keeps the launch's own calls out of each test's assertions.
        EngineCalls.clear();
    }

    @Test
    public void theFirstSizeInitsTheGameAndEachFrameRunsCallbacksThenUpdatesAndDraws()
    {
        BaseRenderer renderer = sudoku._View._Renderer;
        renderer.onSurfaceCreated(GL, null);
        // Only the first size starts the game; the second, with width and height swapped, is
        // reported as a change.
        renderer.onSurfaceChanged(GL, 480, 800);
        renderer.onSurfaceChanged(GL, 800, 480);
        EngineCalls.Call init = EngineCalls.all().get(0);
        assertEquals(List.of(480, 800, sudoku.getAssets()), List.of(init.args).subList(0, 3));
        // The fifth init argument is 50 dp in pixels: at density 1.5 it is 75.
        assertEquals(50 * sudoku.getResources().getDisplayMetrics().density, (float) init.args[4], 0.01f);
        assertEquals("changed(800, 480)", EngineCalls.texts().get(1));

        EngineCalls.clear();
        sudoku.executeCallback(() -> Game.messageComposerComplete(1, 0));
        // One frame runs the queued callback first, then update, then draw.
        renderer.onDrawFrame(GL);
        assertEquals(List.of("messageComposerComplete(1, 0)", "update()", "draw()"), EngineCalls.texts());
    }

    @Test
    public void framesAreThrottledToThePreferredRate()
    {
        // At 10 frames a second a frame takes 100 ms; the check allows 90 ms for timer slack, with
        // the first frame setting the start.
        sudoku._View.setPreferredFrameRate(10);
        frame(sudoku);
        long started = System.nanoTime();
        frame(sudoku);
        assertTrue((System.nanoTime() - started) / 1_000_000 >= 90);
    }

    @Test
    public void callbacksQueuedFromAnotherThreadWhileFramesRunAreEachRunOnce() throws InterruptedException
    {
        // 2000 frames a second makes the wait between frames about half a millisecond, so frames
        // run nearly back to back while the other thread queues.
        sudoku._View.setPreferredFrameRate(2000);
        AtomicInteger ran = new AtomicInteger();
        Thread ui = new Thread(() -> {
            for (int i = 0; i < 200_000; i++)
                sudoku.executeCallback(ran::incrementAndGet);
        });
        ui.start();
        while (ui.isAlive())
            sudoku._View._Renderer.onDrawFrame(GL);
        // One more frame after the queuing thread ends runs what it queued last; a total of
        // exactly 200,000 shows that no callback was lost or run twice.
        sudoku._View._Renderer.onDrawFrame(GL);
        assertEquals(200_000, ran.get());
    }

    @Test
    public void aPausedGameIsSuspendedOnceAndDrawsNothingUntilResumed()
    {
        controller.pause();
        // controller.pause has already suspended the game through onPause, so this second call
        // must not suspend it again, and the frame while paused must neither update nor draw.
        sudoku._View.suspendGame();
        frame(sudoku);
        assertEquals(List.of("onSuspend()"), EngineCalls.texts());

        controller.resume();
        sudoku._View.resumeGame();
        frame(sudoku);
        assertEquals(List.of("onSuspend()", "onResume()", "update()", "draw()"), EngineCalls.texts());
    }

    @Test
    public void aConfigurationChangeKeepsTheSameActivityAndItsGameRunning()
    {
        BaseView view = sudoku._View;
        Configuration landscape = new Configuration(sudoku.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Swapping the dp width and height gives a landscape configuration of the same screen.
        landscape.screenWidthDp = landscape.screenHeightDp;
        landscape.screenHeightDp = sudoku.getResources().getConfiguration().screenWidthDp;
        controller.configurationChange(landscape);

        // The same activity and view must survive the change, and the next frame only updates and
        // draws, with no new init.
        assertSame(sudoku, controller.get());
        assertSame(view, sudoku._View);
        frame(sudoku);
        assertEquals(List.of("update()", "draw()"), EngineCalls.texts());
    }

    private static MotionEvent touch(int action, float... xy)
    {
        // Coordinates come in x, y pairs, one pointer each with ids from 0: (1, 2, 3, 4) gives two
        // pointers; an odd trailing value is ignored.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++)
        {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void touchesReachTheGameInTheViewsCoordinatesAsTheyWereWhenTheyArrived() throws InterruptedException
    {
        BaseView view = sudoku._View;
        int[] offset = new int[2];
        view.getLocationInWindow(offset);
        // A nonzero top offset makes it visible whether window coordinates were turned into view
        // coordinates.
        assertTrue(offset[1] > 0);

        // The GL thread is busy while the window dispatches the gesture, as between frames.
        CountDownLatch busy = new CountDownLatch(1);
        // This blocks the GL thread until countDown, so all five events arrive and are recycled
        // before any game call runs; the results prove each event was read as it arrived.
        view.queueEvent(() -> { try { busy.await(); } catch (InterruptedException e) { } });
        float x = offset[0], y = offset[1];
        for (MotionEvent event : List.of(touch(MotionEvent.ACTION_DOWN, x + 10.4f, y + 20.6f),
            touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x + 10, y + 20, x + 50, y + 60),
            touch(MotionEvent.ACTION_MOVE, x + 12, y + 22, x + 52, y + 62),
            touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x + 12, y + 22, x + 52, y + 62),
            touch(MotionEvent.ACTION_UP, x + 14, y + 24)))
        {
            sudoku.getWindow().getDecorView().dispatchTouchEvent(event);
            event.recycle();
        }
        busy.countDown();
        TestGame.glEvents(sudoku);

        // Pointer ids reach the game plus one and coordinates are rounded: 10.4, 20.6 becomes 10,
        // 21. A pointer-down or pointer-up with index 1 reports only that pointer, while a move
        // reports both.
        assertEquals(List.of("touchdown(1, 10, 21)", "touchdown(2, 50, 60)", "touchmove(1, 12, 22)",
            "touchmove(2, 52, 62)", "touchup(2, 52, 62)", "touchup(1, 14, 24)"), EngineCalls.texts());
    }

    @Test
    public void keysAndBackReachTheGame() throws InterruptedException
    {
        sudoku.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        sudoku.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        TestGame.glEvents(sudoku);

        // Key code 4 is KEYCODE_BACK; back is reported after the key-up.
        assertEquals(List.of("keyDown(4)", "keyUp(4)", "onBackPressed()"), EngineCalls.texts());
    }

    @Test
    public void aLinkOnLaunchAndANotificationTagOnANewIntentReachTheGame()
    {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("sudoku://puzzle/daily/7"));
        Sudoku launched = TestGame.start(link).get();
        frame(launched);
        assertEquals("onUrl(android.intent.action.VIEW, sudoku://puzzle/daily/7, [daily, 7])",
            EngineCalls.last("onUrl").toString());

        controller.newIntent(new Intent().putExtra("tag", 9L));
        frame(sudoku);
        assertEquals("onLocalNotification(9)", EngineCalls.last("onLocalNotification").toString());
    }

    /**
     * Idling the main looper lets queued dialogs show. The tests take the running total of shown
     * dialogs as the number of sign-in failures so far.
     */
    private int signInFailures()
    {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getShownDialogs().size();
    }

    @Test
    public void silentSignInTriesThreeTimesUnlessOnceSignedIn()
    {
        GooglePlay play = sudoku._GooglePlay;
        // Four silent starts give only three failures: silent sign-in stops after three tries.
        for (int i = 0; i < 4; i++)
            play.start(true);
        assertEquals(3, signInFailures());

        // After one connection succeeds, the cap no longer holds: a suspension followed by another
        // silent start raises the count from 3 to 5.
        play.onConnected(null);
        play.onConnectionSuspended(0);
        play.start(true);
        assertEquals(5, signInFailures());
    }

    @Test
    public void aResolutionResultRetriesAndGamesCallsWaitForSignIn()
    {
        GooglePlay play = sudoku._GooglePlay;
        play.start(false);
        assertEquals(1, signInFailures());

        // A result for request code 9001 makes the Games helper try again, which fails once more.
        shadowOf(sudoku).callOnActivityResult(9001, Activity.RESULT_OK, null);
        assertEquals(2, signInFailures());

        play.unlockAchievement("first-win", 1.0);
        play.showAchievements();
        play.showLeaderboard("daily");
        // While not signed in, achievements and leaderboards start no activity.
        assertNull(shadowOf(sudoku).getNextStartedActivity());
    }
}
