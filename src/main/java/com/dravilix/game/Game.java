/*
 * Declares the Java side of the native game library as static native entry points for lifecycle,
 * rendering, input and platform results. BaseRenderer calls init, changed, update and draw on the
 * GL thread, and BaseView sends suspend, resume and touch events. The completion methods return a
 * result together with the long callback or listener value the native side supplied, as Contacts
 * does for the contact picker.
 */
package com.dravilix.game;

import android.content.res.AssetManager;

public class Game
{
    static
    {
        // The shared C++ runtime is loaded before game-jni, which depends on it; the other order
        // can fail to resolve the runtime.
        System.loadLibrary("c++_shared");
        System.loadLibrary("game-jni");
    }

    // Core Methods

    public static native void init(int width, int height, AssetManager assetManager,
        String filespath, float spriteSizeDip);

    public static native void setActivity(BaseActivity activity);
    /**
     * Called for each size change after the first; the first one after a surface is created goes
     * to init instead.
     */
    public static native void changed(int width, int height);
    public static native void update();
    public static native void draw();
    public static native void onBackPressed();
    public static native void onResume();
    public static native void onSuspend();
    public static native void onLocalNotification(long tag);
    public static native void onUrl(String action, String dataString, String[] pathSegments);
    /**
     * Touch ids arrive one higher than Android pointer ids, with coordinates rounded to whole
     * pixels.
     */
    public static native void touchdown(int id, int x, int y);
    public static native void touchmove(int id, int x, int y);
    public static native void touchup(int id, int x, int y);
    public static native void keyUp(int keyCode);
    public static native void keyDown(int keyCode);

    // Photo Picker Methods

    public static native void photoPickerComplete(long callback, boolean cancelled,
        byte[] jpegImage);

    // Contact Picker Methods

    public static native void contactPickerComplete(long callback, String email);
    
    // Browser Methods

    public static native int webViewListenerNavigate(long listener, String url);
    public static native void webViewListenerLoaded(long listener, String url);
    public static native void webViewListenerLoadFailed(long listener, String url);
    public static native void webViewListenerJavascriptResult(long listener,
        String url, String data);
    public static native void webViewListenerBack(long listener, String url);
    public static native void webViewListenerHidden(long listener);

    // Download Methods

    public static native void downloadSuccess(long callback, String path, byte[] header);
    public static native void downloadFailure(long callback, String error);

    // In App Purchase Methods

    public static native void listInAppPurchasesSuccess(long callback, String[] products);
    public static native void listInAppPurchasesFailed(long callback);
    public static native void purchaseInAppProductSuccess(long callback, String product);
    public static native void purchaseInAppProductFailed(long callback, int error);
    public static native void restoreInAppPurchasesSuccess(long callback, String[] products);
    public static native void restoreInAppPurchasesFailed(long callback);

    // Sharing Methods

    public static native void sharingComplete(long callback, boolean success, String openUrl);

    // Message Composer Methods

    public static native void messageComposerComplete(long callback, int result);
}
