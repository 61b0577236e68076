/*
 * Shows full-screen web views over the game activity and passes their events to native code
 * through static Game methods. createWebView builds each view on the UI thread, tags it with the
 * caller's callback handle and stores it under the url it was opened with. hideWebView and
 * runJavascript look views up by that same url. Page-finished, load-error, back-key, hide and
 * script-result events go through runOnUiThread before reaching Game. Navigation checks call Game
 * directly, because WebView needs the answer before it can continue.
 */
package com.dravilix.game;

import android.app.Activity;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

public class WebViewManager {
    // Return codes for calls to webViewListenerNavigate
    static final int NavigationResultContinue = 0;
    /**
     * Only Cancel is tested, so any other value returned by Game lets the navigation proceed.
     */
    static final int NavigationResultCancel = 1;

    Activity _Activity;
    /**
     * Keyed by the url given to createWebView, not the page currently shown, so redirects never
     * change the key. Opening the same url twice replaces the entry and leaves the earlier view on
     * screen, out of reach of this map. It is read and written only inside UI-thread runnables.
     */
    Map<String, WebView> _WebViews = new HashMap<>();

    public WebViewManager(Activity activity) {
        _Activity = activity;
    }

    // Creates a WebView and navigates to an url, always returns 0
    public long createWebView(String url, final long callback) {
        _Activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    WebView webView = new WebView(_Activity);
                    
                    // enable javascript
                    WebSettings webSettings = webView.getSettings();
                    webSettings.setJavaScriptEnabled(true);

                    // this will load the url of the website
                    webView.loadUrl(url);
                    // The tag carries the callback handle as a boxed Long; every listener reads it
                    // back with a (Long) cast, and 0 means no listener.
                    webView.setTag(callback);
                    webView.setBackgroundColor(Color.TRANSPARENT);
                    // Starts transparent so nothing shows until onPageFinished fades it in over
                    // 500 ms.
                    webView.setAlpha(0.0f);

                    // this will enable the web view to handle page navigation
                    webView.setWebViewClient(new WebViewClient() {

                        public void onPageFinished(WebView webView, String url) {
                            webViewListenerLoaded((Long) webView.getTag(), url);
                            webView.animate().alpha(1.0f).setDuration(500).start();
                        }

                        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                            // Runs on the UI thread and waits for Game's reply; returning true
                            // stops the WebView from loading the url, so only a Cancel reply
                            // blocks navigation.
                            return webViewListenerNavigate((Long) webView.getTag(), url) == NavigationResultCancel;
                        }

                        public boolean shouldOverrideKeyEvent(WebView webView, KeyEvent keyEvent) {
                            // Back is reported to native code and still handled by the WebView,
                            // while returning true for every other key hands it to the host
                            // instead.
                            if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                                // user pushed back button, execute the "back" event in native land
                                webViewListenerBack((Long) webView.getTag(), webView.getUrl());
                                // let the WebView process the key
                                return false;
                            }
                            
                            // other keys are left to the host application
                            return true;
                        }
                        
                        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                            // Passes the view's current url rather than failingUrl.
                            webViewListenerLoadFailed((Long) webView.getTag(), webView.getUrl());
                        }
                        
                    });

                    // Fill the whole screen
                    webView.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT));

                    // Add it on top of the activity content, full screen
                    _Activity.addContentView(webView,  new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT));

                    // keep a reference
                    _WebViews.put(url, webView);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        
        // Returned before the runnable may have run, so it does not report success; a creation
        // error is only printed and no listener hears of it.
        return 0;
    }

    public void hideWebView(final String url) {
        _Activity.runOnUiThread(new Runnable() {
            public void run() {
                // The url must be the one passed to createWebView; an unknown url, or one whose
                // view failed to build, is ignored.
                WebView webView = _WebViews.get(url);
                if (webView != null) {
                    // Remove from its parent view
                    ViewGroup vg = (ViewGroup) (webView.getParent());
                    vg.removeView(webView);
                    _WebViews.remove(url);
                    // This already runs on the UI thread, so runOnUiThread calls Game at once and
                    // native code is told before destroy runs.
                    webViewListenerHidden((Long) webView.getTag());
                    webView.destroy();
                }
            }
        });
    }
    
    public void runJavascript(final String url, final String javascript) {
        _Activity.runOnUiThread(new Runnable() {
            public void run() {
                final WebView webView = _WebViews.get(url);
                if (webView != null) {
                    // The result arrives JSON-encoded, e.g. a script returning 2 gives "2" and one
                    // returning nothing gives "null".
                    webView.evaluateJavascript(javascript, new ValueCallback<String>() {
                        public void onReceiveValue(String result) {
                            webViewListenerJavascriptResult((Long) webView.getTag(), webView.getUrl(), result);
                        }
                    });
                }
            }
        });
    }
    
    // forwards the back key from "shouldOverrideKeyEvent" to native code
    private void webViewListenerBack(final long callback, final String url) {
        // WebViewClient callbacks already arrive on the UI thread, so runOnUiThread runs this call
        // at once rather than queuing it.
        if (callback != 0) {
            _Activity.runOnUiThread(new Runnable() {
                public void run() {
                    Game.webViewListenerBack(callback, url);
                }
            });
        }
    }

    // notifies native code that "hideWebView" removed the view
    private void webViewListenerHidden(final long callback) {
        if (callback != 0) {
            _Activity.runOnUiThread(new Runnable() {
                public void run() {
                    Game.webViewListenerHidden(callback);
                }
            });
        }
    }

    // notifies native code from "onPageFinished"
    private void webViewListenerLoaded(final long callback, final String url) {
        // onPageFinished fires for each page the view finishes loading, so native code may be told
        // several times for one view.
        if (callback != 0) {
            _Activity.runOnUiThread(new Runnable() {
                public void run() {
                    Game.webViewListenerLoaded(callback, url);
                }
            });
        }
    }
    
    /**
     * Reached from onReceivedError; the view stays on screen until hideWebView removes it.
     */
    void webViewListenerLoadFailed(final long callback, final String url) {
        if (callback != 0) {
            _Activity.runOnUiThread(new Runnable() {
                public void run() {
                    Game.webViewListenerLoadFailed(callback, url);
                }
            });
        }
    }

    // asks native code from "shouldOverrideUrlLoading" whether to continue or cancel
    int webViewListenerNavigate(final long callback, final String url) {
        if (callback != 0) {
            // Called synchronously because shouldOverrideUrlLoading must return the decision, and
            // Game's reply is passed back unchanged.
            return Game.webViewListenerNavigate(callback, url);
        }

        // With no listener, every navigation is allowed.
        return NavigationResultContinue;
    }

    // forwards the result of "evaluateJavascript" to native code
    void webViewListenerJavascriptResult(final long callback, final String url, final String result) {
        // The url sent is the one the view showed when the script finished, which may differ from
        // the url it was created with.
        if (callback != 0) {
            _Activity.runOnUiThread(new Runnable() {
                public void run() {
                    Game.webViewListenerJavascriptResult(callback, url, result);
                }
            });
        }
    }
}
