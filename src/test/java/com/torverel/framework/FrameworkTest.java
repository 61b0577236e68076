/*
 * Tests the cross-promo WebViewController, ImageDownloader and MMJNI's tablet check against a
 * launched game. Engine notifications are recorded as MMJNI.NotifyCallback texts carrying MMJNI's
 * codes. A cross-promo page is added to the content view as its second child and is driven by
 * firing its WebViewClient callbacks through the shadow.
 */
package com.torverel.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.dravilix.engine.EngineCalls;
import com.dravilix.sudoku.Sudoku;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FrameworkTest
{
    private static final String SHOWN = "MMJNI.NotifyCallback(" + MMJNI.CROSS_PROMO_WEB_VIEW_SHOWN + ")";
    private static final String CLOSED = "MMJNI.NotifyCallback(" + MMJNI.CROSS_PROMO_WEB_VIEW_CLOSED + ")";

    private Sudoku sudoku;
    private WebViewController controller;

    @Before
    public void launch()
    {
        sudoku = Robolectric.buildActivity(Sudoku.class).setup().get();
        controller = new WebViewController(sudoku);
        // Cleared after setup, so launch-time calls don't appear in the lists below.
        EngineCalls.clear();
    }

    private ShadowWebView showCrossPromo()
    {
        return showCrossPromo("{\"title\":\"It's new\"}");
    }

    private ShadowWebView showCrossPromo(String json)
    {
        controller.showCrossPromoView("crosspromo/index.html", json);
        return shadowOf(crossPromoView());
    }

    private WebView crossPromoView()
    {
        // Child 0 is the game's GL view, so the cross-promo WebView is child 1.
        return (WebView) ((android.view.ViewGroup) sudoku.findViewById(android.R.id.content)).getChildAt(1);
    }

    @Test
    public void eachCrossPromoPageGetsItsOwnDataOnceLoadedAndClosesItself()
    {
        ShadowWebView page = showCrossPromo();
        // The relative path is loaded from the app's assets.
        assertEquals("file:///android_asset/crosspromo/index.html", page.getLastLoadedUrl());

        WebView view = crossPromoView();
        page.getWebViewClient().onPageFinished(view, page.getLastLoadedUrl());
        // Once the page finishes, the JSON is passed inside a single-quoted JavaScript string, so
        // its apostrophe is escaped: It's becomes It\'s.
        assertEquals("javascript:initWithData('{\"title\":\"It\\'s new\"}');", page.getLastEvaluatedJavascript());

        // The client handles the close URL: it returns true, the view is detached, no activity is
        // started, and CLOSED follows SHOWN.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(view, "file:///android_asset/CloseCrossPromoView"));
        assertNull(view.getParent());
        assertNull(shadowOf(sudoku).getNextStartedActivity());
        assertEquals(List.of(SHOWN, CLOSED), EngineCalls.texts());

        // A second showing gets its own JSON, not the first page's data.
        page = showCrossPromo("{\"title\":\"Daily\"}");
        page.getWebViewClient().onPageFinished(view, page.getLastLoadedUrl());
        assertEquals("javascript:initWithData('{\"title\":\"Daily\"}');", page.getLastEvaluatedJavascript());
    }

    @Test
    public void anOutsideLinkOpensInTheBrowserAndClosesTheViewOnce()
    {
        ShadowWebView page = showCrossPromo();
        WebView view = crossPromoView();
        // An outside link is claimed and opened in an ACTION_VIEW intent; the later hide adds no
        // second close.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(view, "https://apps.example/sudoku"));
        controller.hideCrossPromoView("fade");

        Intent browser = shadowOf(sudoku).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://apps.example/sudoku", browser.getDataString());
        assertNull(view.getParent());
        // SHOWN is absent because this page never finished loading, and CLOSED is reported once.
        assertEquals(List.of(CLOSED), EngineCalls.texts());
    }

    @Test
    public void hidingTheCrossPromoViewClosesItOnce()
    {
        showCrossPromo();
        WebView view = crossPromoView();
        // Hiding twice detaches the view once and records a single close.
        controller.hideCrossPromoView("fade");
        controller.hideCrossPromoView("fade");

        assertNull(view.getParent());
        assertEquals(List.of(CLOSED), EngineCalls.texts());
    }

    @Test
    public void downloadedImagesReachTheEngineAndAFailedUrlIsSkipped() throws Exception
    {
        File first = new File(sudoku.getCacheDir(), "first.png");
        File second = new File(sudoku.getCacheDir(), "second.png");
        Files.write(first.toPath(), new byte[]{1, 2, 3});
        Files.write(second.toPath(), new byte[]{4, 5});
        String missing = new File(sudoku.getCacheDir(), "missing.png").toURI().toString();

        // get() waits for the downloads, and idling the main looper then delivers the results
        // posted to it.
        ImageDownloader.RunImageDownloader(sudoku, first.toURI().toString(), missing, second.toURI().toString()).get();
        shadowOf(Looper.getMainLooper()).idle();

        String downloaded = "MMJNI.NotifyCallback(" + MMJNI.IMAGE_DOWNLOADED + ")";
        // Each readable file is reported with its bytes and length, then the IMAGE_DOWNLOADED
        // notification, in URL order. The missing file adds nothing.
        assertEquals(List.of("ImageDownloader.OnImageDownloaded(" + first.toURI() + ", byte[3], 3)", downloaded,
            "ImageDownloader.OnImageDownloaded(" + second.toURI() + ", byte[2], 2)", downloaded), EngineCalls.texts());
    }

    @Test
    public void aPhoneScreenIsNoTablet()
    {
        // The first engine call from onCreate is init, whose last argument matches IsTablet.
        MMJNI.onCreate(sudoku, null);

        assertFalse(MMJNI.IsTablet);
        assertEquals("MMJNI.init(" + sudoku + ", null, false)", EngineCalls.texts().get(0));
    }

    /**
     * These qualifiers give an 800x1280 dp screen, which MMJNI counts as a tablet, unlike the
     * default screen used by the test above.
     */
    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    public void aLargeScreenIsATablet()
    {
        MMJNI.onCreate(sudoku, null);

        assertTrue(MMJNI.IsTablet);
        assertEquals("MMJNI.init(" + sudoku + ", null, true)", EngineCalls.texts().get(0));
    }
}
