// Stand-in for the native game engine (libgame-jni, not in this repository): a Robolectric shadow
// of Game's natives that records each call in EngineCalls. Named in robolectric.properties.
package com.dravilix.engine;

import android.content.res.AssetManager;

import com.dravilix.game.BaseActivity;
import com.dravilix.game.Game;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Game.class)
public class ShadowGame
{
    /** What webViewListenerNavigate answers: 0 continue, 1 cancel. */
    public static int navigationResult = 0;

    @Implementation
    protected static void init(int width, int height, AssetManager assetManager, String filespath, float spriteSizeDip)
    {
        EngineCalls.record("init", width, height, assetManager, filespath, spriteSizeDip);
    }

    @Implementation
    protected static void setActivity(BaseActivity activity)
    {
        EngineCalls.record("setActivity", activity);
    }

    @Implementation
    protected static void changed(int width, int height)
    {
        EngineCalls.record("changed", width, height);
    }

    @Implementation
    protected static void update()
    {
        EngineCalls.record("update");
    }

    @Implementation
    protected static void draw()
    {
        EngineCalls.record("draw");
    }

    @Implementation
    protected static void onBackPressed()
    {
        EngineCalls.record("onBackPressed");
    }

    @Implementation
    protected static void onResume()
    {
        EngineCalls.record("onResume");
    }

    @Implementation
    protected static void onSuspend()
    {
        EngineCalls.record("onSuspend");
    }

    @Implementation
    protected static void onLocalNotification(long tag)
    {
        EngineCalls.record("onLocalNotification", tag);
    }

    @Implementation
    protected static void onUrl(String action, String dataString, String[] pathSegments)
    {
        EngineCalls.record("onUrl", action, dataString, pathSegments);
    }

    @Implementation
    protected static void touchdown(int id, int x, int y)
    {
        EngineCalls.record("touchdown", id, x, y);
    }

    @Implementation
    protected static void touchmove(int id, int x, int y)
    {
        EngineCalls.record("touchmove", id, x, y);
    }

    @Implementation
    protected static void touchup(int id, int x, int y)
    {
        EngineCalls.record("touchup", id, x, y);
    }

    @Implementation
    protected static void keyUp(int keyCode)
    {
        EngineCalls.record("keyUp", keyCode);
    }

    @Implementation
    protected static void keyDown(int keyCode)
    {
        EngineCalls.record("keyDown", keyCode);
    }

    @Implementation
    protected static void photoPickerComplete(long callback, boolean cancelled, byte[] jpegImage)
    {
        EngineCalls.record("photoPickerComplete", callback, cancelled, jpegImage);
    }

    @Implementation
    protected static void contactPickerComplete(long callback, String email)
    {
        EngineCalls.record("contactPickerComplete", callback, email);
    }

    @Implementation
    protected static int webViewListenerNavigate(long listener, String url)
    {
        EngineCalls.record("webViewListenerNavigate", listener, url);
        return navigationResult;
    }

    @Implementation
    protected static void webViewListenerLoaded(long listener, String url)
    {
        EngineCalls.record("webViewListenerLoaded", listener, url);
    }

    @Implementation
    protected static void webViewListenerLoadFailed(long listener, String url)
    {
        EngineCalls.record("webViewListenerLoadFailed", listener, url);
    }

    @Implementation
    protected static void webViewListenerJavascriptResult(long listener, String url, String data)
    {
        EngineCalls.record("webViewListenerJavascriptResult", listener, url, data);
    }

    @Implementation
    protected static void webViewListenerBack(long listener, String url)
    {
        EngineCalls.record("webViewListenerBack", listener, url);
    }

    @Implementation
    protected static void webViewListenerHidden(long listener)
    {
        EngineCalls.record("webViewListenerHidden", listener);
    }

    @Implementation
    protected static void downloadSuccess(long callback, String path, byte[] header)
    {
        EngineCalls.record("downloadSuccess", callback, path, header);
    }

    @Implementation
    protected static void downloadFailure(long callback, String error)
    {
        EngineCalls.record("downloadFailure", callback, error);
    }

    @Implementation
    protected static void listInAppPurchasesSuccess(long callback, String[] products)
    {
        EngineCalls.record("listInAppPurchasesSuccess", callback, products);
    }

    @Implementation
    protected static void listInAppPurchasesFailed(long callback)
    {
        EngineCalls.record("listInAppPurchasesFailed", callback);
    }

    @Implementation
    protected static void purchaseInAppProductSuccess(long callback, String product)
    {
        EngineCalls.record("purchaseInAppProductSuccess", callback, product);
    }

    @Implementation
    protected static void purchaseInAppProductFailed(long callback, int error)
    {
        EngineCalls.record("purchaseInAppProductFailed", callback, error);
    }

    @Implementation
    protected static void restoreInAppPurchasesSuccess(long callback, String[] products)
    {
        EngineCalls.record("restoreInAppPurchasesSuccess", callback, products);
    }

    @Implementation
    protected static void restoreInAppPurchasesFailed(long callback)
    {
        EngineCalls.record("restoreInAppPurchasesFailed", callback);
    }

    @Implementation
    protected static void sharingComplete(long callback, boolean success, String openUrl)
    {
        EngineCalls.record("sharingComplete", callback, success, openUrl);
    }

    @Implementation
    protected static void messageComposerComplete(long callback, int result)
    {
        EngineCalls.record("messageComposerComplete", callback, result);
    }
}
