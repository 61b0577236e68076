/*
 * Wraps an AerServ preloaded interstitial behind a small state machine. loadAd moves None or
 * Failed to Loading, the SDK events move it to Ready or Failed, and show moves Ready back to None.
 * When a shown ad completes, the listener from that show gets adComplete and a new interstitial is
 * created for the next one.
 */
package com.dravilix.version1Ads.advertisers;

import android.app.Activity;

import com.aerserv.sdk.AerServConfig;
import com.aerserv.sdk.AerServEvent;
import com.aerserv.sdk.AerServEventListener;
import com.aerserv.sdk.AerServInterstitial;
import com.dravilix.version1Ads.AdListener;
import com.dravilix.version1Ads.Advertiser;
import com.dravilix.version1Ads.Version1Ads;

import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
public class AdvertiserAerserv extends Advertiser {

    enum AdState {
        None,
        Loading,
        Ready,
        Failed
    };

    AerServConfig _AerServConfig;
    AerServInterstitial _Interstitial;
    AdListener _Listener;
    /**
     * Shared between show, loadAd and the SDK event callback; only Ready means show will succeed.
     */
    AdState _AdState = AdState.None;

    /**
     * The configuration's appId value becomes the placement; with no appId the factory returns
     * null.
     */
    public static Advertiser createWithConfiguration(Activity activity, Map<String, String> configuration) {
        String appId = configuration.get("appId");
        if (appId != null)
            return new AdvertiserAerserv(activity, appId);

        return null;
    }

    public AdvertiserAerserv(Activity activity, String placement) {
        _AdState = AdState.None;
        _AerServConfig = new AerServConfig(activity, placement);
        // With preload on, creating the interstitial in loadAd is what starts fetching it, and
        // PRELOAD_READY later marks it showable.
        _AerServConfig.setPreload(true);
        _AerServConfig.setDebug(Version1Ads.isDebuggingEnabled());
        _AerServConfig.setEventListener(new AerServEventListener() {

            public void onAerServEvent(AerServEvent aerServEvent, List<Object> list) {
                switch (aerServEvent) {
                    case PRELOAD_READY:
                        _AdState = AdState.Ready;
                        break;
                    case AD_FAILED:
                        _AdState = AdState.Failed;
                        break;
                    case AD_COMPLETED:
                        _AdState = AdState.None;
                        _Listener.adComplete();
                        loadAd();
                        break;
                }
            }
        });

        loadAd();
    }

    @Override
    public boolean show(final AdListener listener) {
        boolean ret = false;
        // Only Ready shows; Loading or Failed return false, and Failed starts a new load.
        if (_AdState == AdState.Ready) {
            _Listener = listener;
            _AdState = AdState.None;

            // The activity comes from the listener, since this class keeps none of its own.
            listener.getActivty().runOnUiThread(new Runnable() {
                public void run() {
                    _Interstitial.show();
                }
            });

            ret = true;
        } else if (_AdState == AdState.Failed) {
            loadAd();
        }

        return ret;
    }

    @Override
    public boolean isAvailable(final AdListener listener) {
        return _AdState == AdState.Ready;
    }

    protected void loadAd() {
        // Calls while Loading or Ready do nothing, so an ad already in flight or waiting is never
        // replaced.
        if (_AdState == AdState.Failed || _AdState == AdState.None) {
            _Interstitial = new AerServInterstitial(_AerServConfig);
            _AdState = AdState.Loading;
        }
    }
}
