/*
 * Drives Chartboost's static API for interstitials at the fixed location "Default". The
 * constructor starts the SDK, sets a delegate, enables auto caching and caches one ad. show
 * displays a cached ad or asks for caching again, and closing an ad reports adComplete and caches
 * the next one. The activity lifecycle and back-press hooks are forwarded to Chartboost.
 */
package com.dravilix.version1Ads.advertisers;

import android.app.Activity;

import com.dravilix.version1Ads.AdListener;
import com.dravilix.version1Ads.Advertiser;
import com.dravilix.version1Ads.Version1Ads;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Libraries.CBLogging;

import java.util.Map;

@SuppressWarnings("unused")
public class AdvertiserChartboost extends Advertiser {

    AdListener _Listener;
    /**
     * Set at the start of the constructor; onStart, onStop, onPause and onResume forward to
     * Chartboost only when it is true.
     */
    boolean _IsInitialized = false;

    public static Advertiser createWithConfiguration(Activity activity, Map<String, String> configuration) {
        String appId = configuration.get("appId");
        String signature = configuration.get("signature");
        // Both appId and signature must be present, otherwise the factory returns null.
        if(appId != null && signature != null)
            return new AdvertiserChartboost(activity, appId, signature);

        return null;
    }

    public AdvertiserChartboost(Activity activity, String appId, String signature) {
        _IsInitialized = true;
        Chartboost.startWithAppId( activity, appId, signature );
        Chartboost.setDelegate( new ChartboostDelegate() {
            // On close, the listener from the last successful show is notified and the Default
            // location is cached again for the next show.
            public void didCloseInterstitial(String location) {
                if(_Listener != null)
                    _Listener.adComplete();
                loadAdInternal();
            }
        });

        Chartboost.setAutoCacheAds( true );

        if(Version1Ads.isDebuggingEnabled())
            Chartboost.setLoggingLevel( CBLogging.Level.ALL );
        else
            Chartboost.setLoggingLevel( CBLogging.Level.NONE );

        // onCreate and onStart are sent to Chartboost here for the constructing activity, before
        // the first interstitial is cached.
        Chartboost.onCreate( activity );
        Chartboost.onStart( activity );

        loadAdInternal();
    }

    private void loadAdInternal() {
        Chartboost.cacheInterstitial( "Default" );
    }

    @Override
    public boolean show(final AdListener listener) {
        boolean ret = false;
        if( Chartboost.hasInterstitial( "Default" )) {
            _Listener = listener;
            Chartboost.showInterstitial( "Default" );
            ret = true;
        } else {
            loadAdInternal();
        }

        return ret;
    }

    @Override
    public boolean isAvailable(final AdListener listener) {
        return Chartboost.hasInterstitial( "Default" );
    }

    @Override
    public void onStart(Activity activity) {
        if(_IsInitialized) {
            try {
                Chartboost.onStart(activity);
            } catch (Exception e) {
                // ignore any exception thrown by Chartboost.onStart
            }
        }
    }

    @Override
    public void onStop(Activity activity) {
        if(_IsInitialized)
            Chartboost.onStop(activity);
    }

    @Override
    public void onPause(Activity activity) {
        if(_IsInitialized)
            Chartboost.onPause(activity);
    }

    @Override
    public void onResume(Activity activity) {
        if(_IsInitialized)
            Chartboost.onResume(activity);
    }

    @Override
    public void onDestroy(Activity activity) {
        Chartboost.onDestroy(activity);
    }

    @Override
    public boolean onBackPressed () {
        // Returns Chartboost's own result, so the caller learns whether the SDK took the back
        // press, unlike the base class, which always returns false.
        return Chartboost.onBackPressed();
    }
}
