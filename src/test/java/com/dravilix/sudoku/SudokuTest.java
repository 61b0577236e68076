/*
 * Launches the game on a fresh SDK without TestGame. It checks the portrait orientation, that the
 * first content child is the GL view, that the engine got the activity, and that the SDK modules
 * were running before consent finished.
 */
package com.dravilix.sudoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.opengl.GLSurfaceView;
import android.view.ViewGroup;

import com.dravilix.engine.EngineCalls;
import com.torverel.ivorysdk.core.Ivory_Java;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SudokuTest
{
    @Test
    public void launchesInPortraitWithTheGameViewAndStartsTheSdkBeforeConsentIsReported()
    {
        Ivory_Java sdk = Ivory_Java.Instance = new Ivory_Java();
        List<Boolean> modulesStartedAtConsent = new ArrayList<>();
        // The one-time listener records, at the moment consent finishes, whether all four modules
        // are initialized. A list of exactly one true means the event fired once, after all four
        // had started.
        sdk.Events.AddOneTimeListener("OnConsentProcessFinished", (event, data) ->
            modulesStartedAtConsent.add(sdk.RemoteConfigs.IsInitialized() && sdk.Analytics.IsInitialized()
                && sdk.Notifications.IsInitialized() && sdk.Ads.IsInitialized()));

        Sudoku sudoku = Robolectric.buildActivity(Sudoku.class).setup().get();

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, sudoku.getRequestedOrientation());
        ViewGroup content = sudoku.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof GLSurfaceView);
        assertEquals(sudoku, EngineCalls.last("setActivity").args[0]);
        assertEquals(List.of(true), modulesStartedAtConsent);
    }
}
