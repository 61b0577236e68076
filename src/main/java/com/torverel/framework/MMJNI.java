/*
 * Links Java and native code. It holds the integer event codes sent to native code through
 * NotifyCallback, kind and placement constants, standard ad sizes, and the native entry points.
 * onCreate measures the screen's physical diagonal, records whether the device counts as a tablet,
 * and passes that flag to native init along with the activity and the banner container. IsTablet
 * is therefore only meaningful after onCreate has run.
 */
package com.torverel.framework;

import android.app.Activity;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;

public class MMJNI
{
    /**
     * Event codes passed to NotifyCallback. In this code ImageDownloader sends IMAGE_DOWNLOADED
     * and WebViewController sends the two CROSS_PROMO codes.
     */
    public static final int SDK_INITIALIZED = 0;
    public static final int BANNER_LOADED = 1;
    public static final int BANNER_LOADFAILED = 2;
    public static final int BANNER_CLICKED = 3;
    public static final int BANNER_EXPANDED = 4;
    public static final int BANNER_COLLAPSED = 5;
    public static final int REMOVE_ADS_CLICKED = 6;
    public static final int HOUSE_ADS_CLICKED = 7;
    public static final int INTERSTITIALS_LOADED = 8;
    public static final int INTERSTITIALS_LOADFAILED = 9;
    public static final int INTERSTITIALS_CLICKED = 10;
    public static final int INTERSTITIALS_SHOWN = 11;
    public static final int INTERSTITIALS_CLOSED = 12;
    public static final int REWARDEDVID_LOADED = 13;
    public static final int REWARDEDVID_LOADFAILED = 14;
    public static final int REWARDEDVID_CLICKED = 15;
    public static final int REWARDEDVID_REWARDED = 16;
    public static final int REWARDEDVID_NOTREWARDED = 17;
    public static final int REWARDEDVID_SHOWN = 18;
    public static final int REWARDEDVID_CLOSED = 19;
    public static final int REWARDEDVID_PLAYBACKERROR = 20;
    public static final int GDPR_CONSENT_RESULT = 21;
    public static final int GDPR_CONSENT_SHOWAGAIN = 22;
    public static final int FIREBASE_CONFIG_FETCHED = 23;
    public static final int FIREBASE_CONFIG_FETCH_FAILED = 24;
    public static final int ONESIGNAL_ACCEPTED = 25;
    public static final int ONESIGNAL_REFUSED = 26;
    public static final int IMAGE_DOWNLOADED = 27;
    public static final int CROSS_PROMO_WEB_VIEW_SHOWN = 28;
    public static final int CROSS_PROMO_WEB_VIEW_CLOSED = 29;

    /**
     * Kind identifiers numbered from zero. They are a separate set from the event codes above.
     */
    public static final int EXTRA_BANNER = 0;
    public static final int EXTRA_MRECT = 1;
    public static final int EXTRA_INTERSTITIAL = 2;
    public static final int EXTRA_REWARDEDVIDEO = 3;

    /**
     * Placement constants. They are negative and distinct from one another.
     */
    public static final int BOTTOM = -1000;
    public static final int CENTER = -1001;
    public static final int TOP = -1002;
    public static final int LEFT = -1003;
    public static final int RIGHT = -1004;

    public static native void init(Activity activity, ViewGroup bannerView, boolean isTablet);
    public static native void NotifyCallback(int code);
    public static native boolean GetAdsEnabled();
    public static native boolean IsAutoReloadEnabled();

    /**
     * Set by onCreate; it stays false until onCreate has run.
     */
    public static boolean IsTablet;

    /**
     * Width and height pairs; for example, the banner is 320 by 50.
     */
    public static final Point ADSIZE_BANNER_SIZE = new Point(320, 50);
    public static final Point ADSIZE_LARGE_BANNER_SIZE = new Point(728, 90);
    public static final Point ADSIZE_MRECT_SIZE = new Point(300, 250);
    public static final Point ADSIZE_REWARDED_VIDEO_SIZE = new Point(480, 320);

    public static void onCreate(Activity activity, ViewGroup bannerView)
    {
        WindowManager wm = activity.getWindowManager();
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Physical size in inches is pixels divided by dots per inch on each axis. For example,
        // 1080 by 2340 pixels at 440 dpi gives about 2.45 by 5.32 inches, a diagonal of about
        // 5.86.
        float yInches= metrics.heightPixels/metrics.ydpi;
        float xInches= metrics.widthPixels/metrics.xdpi;
        double diagonalInches = Math.sqrt(xInches*xInches + yInches*yInches);
        // The tablet cutoff is a 6.5-inch diagonal, so the 5.86-inch example counts as a phone.
        IsTablet = diagonalInches>=6.5;

        // The tablet flag is computed before native init so that init receives it.
        init(activity, bannerView, IsTablet);
    }
}
