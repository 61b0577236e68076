package com.dravilix.sudoku;

import android.content.pm.ActivityInfo;
import android.view.ViewGroup;

import com.dravilix.engine.EngineCalls;
import com.torverel.ivorysdk.core.Ivory_Java;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: launches the game as a device would, prints what came up, then pauses and destroys
 * it. Run by the README's start command; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class SudokuStart
{
    @Test
    public void start()
    {
        // Unlike TestGame.start, nothing is reset first. The output shows the launch on the
        // current SDK instance and call log.
        ActivityController<Sudoku> controller = Robolectric.buildActivity(Sudoku.class).setup();
        Sudoku sudoku = controller.get();

        System.out.println("== Sudoku launched ==");
        System.out.println("activity:    " + sudoku.getComponentName().flattenToShortString()
            + " (" + sudoku.getString(R.string.app_name) + " " + BuildConfig.VERSION_NAME + ")");
        System.out.println("orientation: " + (sudoku.getRequestedOrientation()
            == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? "portrait" : sudoku.getRequestedOrientation()));
        System.out.println("content:     " + ((ViewGroup) sudoku.findViewById(android.R.id.content)).getChildAt(0));
        System.out.println("engine:      " + EngineCalls.texts());
        System.out.println("SDK events:  " + Ivory_Java.Instance.Events.GetEmittedEvents());

        // Tears down in device order. The log is not cleared, so the second listing also holds the
        // launch's calls.
        controller.pause().stop().destroy();
        System.out.println("after pause and destroy, engine: " + EngineCalls.texts());
    }
}
