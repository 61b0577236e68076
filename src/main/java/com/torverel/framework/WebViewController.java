package com.torverel.framework;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.safedk.android.utils.Logger;

public class WebViewController
{
    private Activity _activity;

    /**
     * Created on the first show and reused after that; null until then.
     */
    private WebView _webView = null;

    /**
     * Script for the next page load. It is rewritten on every show and read in onPageFinished, so
     * the most recent data wins.
     */
    private String _crossPromoJs;

    WebViewController(Activity activity)
    {
        _activity = activity;
    }

    // Escapes text for use inside a single-quoted JavaScript string literal
    private static String escapeForJsString(String value)
    {
        if(value == null)
        {
            return null;
        }
        // Backslashes are escaped first so that the backslashes added for quotes and line breaks
        // are not doubled again. Example: it's becomes it\'s.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    void showCrossPromoView(String html, final String jsonData)
    {
        // WebView and view-hierarchy calls must run on the UI thread. Exceptions thrown here are
        // printed and not passed to the caller.
        _activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                try
                {
                    // The WebView and its client are built only once. Later calls reuse them, and
                    // the page injects the latest call's jsonData.
                    _crossPromoJs = "javascript:initWithData('" + escapeForJsString(jsonData) + "');";
                    if(_webView == null)
                    {
                        _webView = new WebView(_activity);
                        _webView.getSettings().setJavaScriptEnabled(true);
                        _webView.setWebViewClient(new WebViewClient()
                        {
                            public void onPageFinished(WebView view, String url)
                            {
                                super.onPageFinished(view, url);
                                // Runs after each page load finishes, so native code gets SHOWN
                                // for every load, not just the first.
                                view.evaluateJavascript(_crossPromoJs, null);
                                MMJNI.NotifyCallback(MMJNI.CROSS_PROMO_WEB_VIEW_SHOWN);
                            }

                            public boolean shouldOverrideUrlLoading(WebView view, String url)
                            {
                                // Checked first, so a close URL is never opened outside the app.
                                if (url.contains("CloseCrossPromoView"))
                                {
                                    ((ViewGroup)view.getParent()).removeView(view);
                                    MMJNI.NotifyCallback(MMJNI.CROSS_PROMO_WEB_VIEW_CLOSED);
                                }
                                else if(! url.contains("file://"))
                                {
                                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                                    startActivityWithLog(_activity, i);
                                    ((ViewGroup)view.getParent()).removeView(view);
                                    MMJNI.NotifyCallback(MMJNI.CROSS_PROMO_WEB_VIEW_CLOSED);
                                }
                                return true;
                            }
                        });
                    }
                    // html is a path relative to the app's assets folder.
                    _webView.loadUrl("file:///android_asset/" + html);
                    // MATCH_PARENT in both directions makes the view cover the whole content area.
                    _activity.addContentView(_webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    private static void startActivityWithLog(Activity activity, Intent intent)
    {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        // A null intent is logged and then ignored.
        if(intent == null)
        {
            return;
        }
        activity.startActivity(intent);
    }

    void hideCrossPromoView(String fadeOutAnimation)
    {
        // Does nothing if no view was ever created; otherwise the removal is posted to the UI
        // thread.
        if(_webView != null)
        {
            _activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    ViewGroup parent = (ViewGroup) _webView.getParent();
                    // The parent is null once the view has been removed, so CLOSED is sent only if
                    // the view was actually attached.
                    if(parent != null)
                    {
                        parent.removeView(_webView);
                        MMJNI.NotifyCallback(MMJNI.CROSS_PROMO_WEB_VIEW_CLOSED);
                    }
                }
            });
        }
    }
}
