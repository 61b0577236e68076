/*
 * Checks WebViewManager as the game activity owns it. A WebView is created per URL and kept in
 * _WebViews under that URL, and its client and JavaScript callbacks are fired by hand through the
 * Robolectric shadow. Events reach the engine as calls whose text starts with webView, tagged with
 * the callback id given at creation; id 0 sends none. ShadowGame.navigationResult sets the answer
 * the engine gives to a navigation, and launch resets it to continue.
 */
package com.dravilix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dravilix.engine.EngineCalls;
import com.dravilix.engine.ShadowGame;
import com.dravilix.sudoku.Sudoku;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebViewManagerTest
{
    private static final String URL = "file:///android_asset/news.html";

    private Sudoku sudoku;

    @Before
    public void launch()
    {
        sudoku = TestGame.launch();
    }

    /**
     * Looks the view up by the same URL key it was created under, which is why the manager's other
     * calls take the URL rather than the view.
     */
    private WebView create(long callback)
    {
        sudoku._WebViewManager.createWebView(URL, callback);
        return sudoku._WebViewManager._WebViews.get(URL);
    }

    /**
     * Keeps only the webView-prefixed engine calls, in the order they were made, so other engine
     * calls don't disturb the list checks.
     */
    private static List<String> webViewCalls()
    {
        List<String> calls = new ArrayList<>();
        for (String call : EngineCalls.texts())
            if (call.startsWith("webView"))
                calls.add(call);
        return calls;
    }

    @Test
    public void aWebViewLoadsFadesInRunsScriptsAndReportsItsEventsUntilHidden()
    {
        WebView webView = create(5);
        ShadowWebView page = shadowOf(webView);
        assertEquals(URL, page.getLastLoadedUrl());
        assertEquals(sudoku.findViewById(android.R.id.content), webView.getParent());
        // A new view starts transparent. Only after onPageFinished and 600 ms of main-looper time
        // has its fade reached full opacity.
        assertEquals(0f, webView.getAlpha(), 0f);

        page.getWebViewClient().onPageFinished(webView, URL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(1f, webView.getAlpha(), 0f);

        sudoku._WebViewManager.runJavascript(URL, "document.title");
        assertEquals("document.title", page.getLastEvaluatedJavascript());
        // The script result is passed to the engine exactly as received, quotes included.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"News\"");

        WebViewClient client = page.getWebViewClient();
        client.onReceivedError(webView, -2, "offline", URL);
        // Back is reported to the engine while the key is still left to the WebView, because the
        // client returns false.
        assertFalse(client.shouldOverrideKeyEvent(webView, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        sudoku._WebViewManager.hideWebView(URL);

        // Hiding detaches the view, and the hidden event carries only the callback id.
        assertNull(webView.getParent());
        assertEquals(List.of("webViewListenerLoaded(5, " + URL + ")",
            "webViewListenerJavascriptResult(5, " + URL + ", \"News\")",
            "webViewListenerLoadFailed(5, " + URL + ")",
            "webViewListenerBack(5, " + URL + ")",
            "webViewListenerHidden(5)"), webViewCalls());
    }

    @Test
    public void theEngineDecidesWhetherALinkLoads()
    {
        WebView webView = create(5);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // When the engine answers cancel, the client claims the link by returning true; when it
        // answers continue, the WebView loads it.
        ShadowGame.navigationResult = WebViewManager.NavigationResultCancel;
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.com/ad"));
        ShadowGame.navigationResult = WebViewManager.NavigationResultContinue;
        assertFalse(client.shouldOverrideUrlLoading(webView, "file:///android_asset/more.html"));
        // Only the first recorded call is checked: the cancelled ad link.
        assertEquals("webViewListenerNavigate(5, https://example.com/ad)", webViewCalls().get(0));
    }

    @Test
    public void aCallbackOfZeroSendsNothingAndLinksLoad()
    {
        WebView webView = create(0);
        ShadowWebView page = shadowOf(webView);
        page.getWebViewClient().onPageFinished(webView, URL);
        ShadowGame.navigationResult = WebViewManager.NavigationResultCancel;
        // Even with cancel set, a view with callback 0 lets the link load, so the engine's answer
        // is not applied.
        assertFalse(page.getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.com/ad"));
        sudoku._WebViewManager.hideWebView(URL);

        assertEquals(List.of(), webViewCalls());
    }

    @Test
    public void hidingTwiceReportsOnce()
    {
        ViewGroup content = sudoku.findViewById(android.R.id.content);
        create(5);
        sudoku._WebViewManager.hideWebView(URL);
        sudoku._WebViewManager.hideWebView(URL);

        assertEquals(List.of("webViewListenerHidden(5)"), webViewCalls());
        // The second hide neither reports again nor removes anything more, and content is left
        // with one child.
        assertEquals(1, content.getChildCount());
    }
}
