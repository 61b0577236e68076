/*
 * Wraps a Facebook interstitial that is rebuilt for every load. loadAd creates a new ad object
 * with a listener, clears the failure flag and starts loading. Dismissal reports adComplete and
 * loads the next ad, and an error sets a flag that makes the next show retry.
 */
package com.dravilix.version1Ads.advertisers;

import android.app.Activity;

import com.dravilix.version1Ads.AdListener;
import com.dravilix.version1Ads.Advertiser;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.util.Map;

@SuppressWarnings("unused")
public class AdvertiserFacebook extends Advertiser {

    private InterstitialAd _InterstitialAd;
    String _PlacementId;
    /**
     * True only after onError on the current ad object; loadAd resets it, so a retry starts clean.
     */
    boolean _LoadFailed;
    AdListener _Listener;
    Activity _Activity;

    /**
     * Returns null when the configuration has no placementId.
     */
    public static Advertiser createWithConfiguration(Activity activity, Map<String, String> configuration) {
        String placementId = configuration.get("placementId");
        if(placementId != null)
            return new AdvertiserFacebook(activity, placementId);

        return null;
    }

    public AdvertiserFacebook(Activity activity, String placementId) {
        _Activity = activity;
        _PlacementId = placementId;
        loadAd();
    }

    @Override
    public boolean show(final AdListener listener) {
        boolean ret = false;
        // While a load is still in progress, neither branch runs, and show returns false without
        // starting another load.
        if( _InterstitialAd.isAdLoaded()) {
            _Listener = listener;
            _InterstitialAd.show();
            ret = true;
        } else if (_LoadFailed) {
            // A failed load is tried again on the next show.
            loadAd();
        }

        return ret;
    }

    @Override
    public boolean isAvailable(final AdListener listener) {
        return _InterstitialAd.isAdLoaded();
    }


    private void loadAd() {
        _LoadFailed = false;
        // Each call replaces the ad object, so show and isAvailable check the most recent load.
        _InterstitialAd = new com.facebook.ads.InterstitialAd( _Activity, _PlacementId );
        _InterstitialAd.setAdListener( new InterstitialAdListener() {

            @Override
            public void onError(Ad ad, AdError adError) {
                _LoadFailed = true;
            }

            @Override
            public void onAdLoaded(Ad ad) {

            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                if(_Listener != null)
                    _Listener.adComplete();
                loadAd();
            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });

        _InterstitialAd.loadAd();
    }
}
