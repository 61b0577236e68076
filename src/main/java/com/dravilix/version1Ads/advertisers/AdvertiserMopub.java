/*
 * Wraps a MoPub interstitial as an Advertiser that keeps its own readiness flag. The constructor
 * attaches a listener and starts the first load. The loaded callback sets _AdReady; show consumes
 * it and posts the display to the UI thread. Dismissal reports adComplete and loads the next ad,
 * and when nothing is ready show triggers a load and returns false.
 */
package com.dravilix.version1Ads.advertisers;

import android.app.Activity;

import com.dravilix.version1Ads.AdListener;
import com.dravilix.version1Ads.Advertiser;
import com.dravilix.version1Ads.Version1Ads;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import java.util.Map;

public class AdvertiserMopub extends Advertiser
{
    private MoPubInterstitial   _InterstitialAd;
    /**
     * Set only by the loaded callback and cleared by show; a failed load leaves it false until a
     * later load succeeds.
     */
    boolean                     _AdReady;
    Activity                    _Activity;
    AdListener                  _Listener;

    public AdvertiserMopub(Activity activity, String adUnitId)
    {
        // Create a MoPubInterstitial with your adUnitId
        _InterstitialAd     = new MoPubInterstitial(activity, adUnitId);
        _AdReady            = false;
        _Activity           = activity;

        _InterstitialAd.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener()
        {
            @Override
            public void onInterstitialLoaded(MoPubInterstitial interstitial)
            {
                Version1Ads.log("mobpub: onInterstitialLoaded");
                _AdReady = true;
            }

            @Override
            public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode)
            {
                Version1Ads.log("mobpub: onInterstitialFailed: " + errorCode.toString());
            }

            @Override
            public void onInterstitialShown(MoPubInterstitial interstitial)
            {
                Version1Ads.log("mobpub: onInterstitialShown");
            }

            @Override
            public void onInterstitialClicked(MoPubInterstitial interstitial)
            {
                Version1Ads.log("mobpub: onInterstitialClicked");
                
                if (_Listener != null)
                {
                    _Listener.adClickedOut();
                }
            }

            @Override
            public void onInterstitialDismissed(MoPubInterstitial interstitial)
            {
                Version1Ads.log("mobpub: onInterstitialDismissed");
                if (_Listener != null)
                {
                    _Listener.adComplete();
                }
                // The reload comes after the listener is told, and the next show can succeed once
                // this new ad has loaded.
                _InterstitialAd.load();
            }
        });
        
        _InterstitialAd.load();
    }

    public static Advertiser createWithConfiguration(Activity activity, Map<String, String> configuration)
    {
        String adUnitId = configuration.get("adUnitId");

        // Returns null when "adUnitId" is missing.
        return (adUnitId != null) ? new AdvertiserMopub(activity, adUnitId) : null;
    }

    public boolean show(AdListener listener)
    {
        boolean result = false;

        if (_AdReady)
        {
            _Listener   = listener;
            // Cleared before the posted show runs, so a second show call in the meantime returns
            // false instead of showing the same ad again.
            _AdReady    = false;

            _Activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    _InterstitialAd.show();
                }
            });

            result      = true;
        }
        else
        {
            // With no ad loaded, this starts another load; show still returns false, so the caller
            // has to try again later.
            _InterstitialAd.load();
        }

        return result;
    }

    public boolean isAvailable(AdListener listener)
    {
        return _AdReady;
    }
}
