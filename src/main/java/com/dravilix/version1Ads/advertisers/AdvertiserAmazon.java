/*
 * Wraps one Amazon interstitial. The constructor registers the app key, creates the ad with a
 * dismiss listener and starts loading it. show displays the ad on the UI thread when it is ready;
 * otherwise it asks for another load and returns false. Dismissal reports adComplete.
 */
package com.dravilix.version1Ads.advertisers;

import android.app.Activity;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DefaultAdListener;
import com.amazon.device.ads.InterstitialAd;
import com.dravilix.version1Ads.AdListener;
import com.dravilix.version1Ads.Advertiser;
import com.dravilix.version1Ads.Version1Ads;

import java.util.Map;

@SuppressWarnings("unused")
public class AdvertiserAmazon extends Advertiser {
    private AdListener _Listener;
    private InterstitialAd interstitialAd;
    private Activity _Activity;

    /**
     * Returns null when the configuration lacks appKey.
     */
    public static Advertiser createWithConfiguration(Activity activity, Map<String, String> configuration) {
        String appKey = configuration.get("appKey");
        if (appKey != null)
            return new AdvertiserAmazon(activity, appKey);

        return null;
    }

    public AdvertiserAmazon(Activity activity, String appKey) {
        _Activity = activity;

        // Enable debugging output for the logs.
        if (Version1Ads.isDebuggingEnabled()) {
            AdRegistration.enableLogging(true);
        }

        // An invalid key leaves interstitialAd null, and show and isAvailable then report no ad.
        try {
            AdRegistration.setAppKey(appKey);
            interstitialAd = new InterstitialAd(_Activity);
            // The caller waits for adComplete until the shown ad is dismissed.
            interstitialAd.setListener(new DefaultAdListener() {
                @Override
                public void onAdDismissed(Ad ad) {
                    if (_Listener != null)
                        _Listener.adComplete();
                }
            });
            interstitialAd.loadAd();
        } catch (java.lang.IllegalArgumentException e){
            Version1Ads.log(e);
        }
    }

    @Override
    public boolean show(final AdListener listener) {
        // The listener is stored before any readiness check, so even a show that returns false
        // replaces the one a later dismissal will notify.
        _Listener = listener;
        boolean ret = false;

        if (interstitialAd == null) {
            return false;
        } else if(!interstitialAd.isReady()) {
            // Not ready yet: another load is requested and the caller is told nothing was shown.
            interstitialAd.loadAd();
        } else {
            // showAd is posted to the activity's UI thread, so show itself need not be called on
            // it.
            _Activity.runOnUiThread( new Runnable() {
                public void run() {
                    interstitialAd.showAd();
                }
            });
            ret = true;
        }

        return ret;
    }

    @Override
    public boolean isAvailable(final AdListener listener) {
        // Also false when the constructor failed and left the ad null.
        return interstitialAd != null && interstitialAd.isReady();
    }
}
