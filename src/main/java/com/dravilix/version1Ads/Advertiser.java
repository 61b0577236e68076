/*
 * Base type for each ad network wrapper. show and isAvailable report false, and every lifecycle,
 * permission and back-press hook does nothing, so a subclass overrides only what its network
 * needs. onBackPressed returning false means the press was not handled.
 */
package com.dravilix.version1Ads;

import android.app.Activity;

public abstract class Advertiser {

    public boolean show(AdListener listener) {
        return false;
    }

    public boolean isAvailable(AdListener listener) {
        return false;
    }

    public void onStart(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }

    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
    }

    public boolean onBackPressed() {
        return false;
    }

}
