/*
 * Wraps one AdMob interstitial. The constructor starts a load, the SDK listener marks the ad
 * ready, and show hands it to the UI thread once. Closing the ad starts the next load and then
 * reports adComplete to the listener passed to the last successful show, so ads cycle through
 * load, show, close and reload.
 */
package com.dravilix.version1Ads.advertisers;

import android.app.Activity;

import com.dravilix.version1Ads.AdListener;
import com.dravilix.version1Ads.Advertiser;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Map;

@SuppressWarnings("unused")
public class AdvertiserAdmob extends Advertiser {

    AdListener _Listener;
    InterstitialAd _InterstitialAd;
    /**
     * Set true only by onAdLoaded and cleared by show, so a loaded ad is shown at most once; a
     * failed load leaves it false.
     */
    boolean _AdReady;
    Activity _Activity;

    /**
     * Returns null when the configuration has no addUnitId key, so the caller gets no AdMob
     * advertiser.
     */
    public static Advertiser createWithConfiguration(Activity activity, Map<String, String> configuration) {
        String unitId = configuration.get("addUnitId");
        if(unitId != null)
            return new AdvertiserAdmob(activity, unitId);

        return null;
    }

    public AdvertiserAdmob(Activity activity, String adUnitId) {
        _InterstitialAd = new InterstitialAd(activity);
        _InterstitialAd.setAdUnitId( adUnitId );
        _AdReady = false;
        _Activity = activity;

        _InterstitialAd.setAdListener( new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                _AdReady = true;
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onAdClosed() {
                requestNewInterstitial();
                _Listener.adComplete();
            }
        });

        requestNewInterstitial();
    }

    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        _InterstitialAd.loadAd( adRequest );
    }

    @Override
    public boolean show(final AdListener listener) {
        boolean ret = false;
        if( _AdReady ) {
            _Listener = listener;
            _AdReady = false;

            _Activity.runOnUiThread( new Runnable() {
                public void run() {
                    _InterstitialAd.show();
                }
            });

            ret = true;
        } else {
            // When the ad is not ready, whether still loading or after a failed load, this asks
            // for a new ad and returns false.
            requestNewInterstitial();
        }

        return ret;
    }

    @Override
    public boolean isAvailable(final AdListener listener) {
        return _AdReady;
    }
}
