package com.dravilix.version1Ads;

import android.app.Activity;

@SuppressWarnings("unused")
public interface AdListener {

    /**
     * Called once the ad has finished or been closed, so the caller can resume.
     */
    void adComplete();

    void adClickedOut();

    // activity ad networks can use to show their ads on
    Activity getActivty();

    int getRequestCode();
}
