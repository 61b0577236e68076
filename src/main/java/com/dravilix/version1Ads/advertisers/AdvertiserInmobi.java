/*
 * Wraps an InMobi interstitial for one placement. The first instance in the process initializes
 * the InMobi SDK, and each loadAd builds a new interstitial with a listener and loads it. show
 * displays a ready ad on the UI thread, or starts a fresh load and returns false. The listener
 * mostly logs: a failed display and a dismissal both report adComplete, and leaving the app
 * reports adClickedOut. No reload follows a dismissal, so the next ad is requested by the next
 * show that finds none ready.
 */
package com.dravilix.version1Ads.advertisers;

import android.app.Activity;

import com.dravilix.version1Ads.AdListener;
import com.dravilix.version1Ads.Advertiser;
import com.dravilix.version1Ads.Version1Ads;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.sdk.InMobiSdk;

import java.util.Map;

@SuppressWarnings("unused")
public class AdvertiserInmobi extends Advertiser
{
    private AdListener _AdListener;
    private InMobiInterstitial _InterstitialAd;
    private Activity _Activity;
    private long _PlacementId;

    /**
     * Static so InMobiSdk.init runs once per process; later instances skip it, and their accountId
     * is not used.
     */
    private static boolean _SharedInstanceInitialized = false;

    public static Advertiser createWithConfiguration(Activity activity, Map<String, String> configuration)
    {
        String accountId = configuration.get("accountId");
        String placementId = configuration.get("placementId");

        AdvertiserInmobi ad = null;
        // Both keys are required, and placementId must parse as a long: "12345" becomes 12345,
        // while "abc" throws. Any exception in parsing or in the constructor is caught, logged
        // with the placement message, and leaves null as the result.
        if(accountId != null && placementId != null)
        {
            try
            {
                ad = new AdvertiserInmobi(activity, accountId, Long.parseLong(placementId));
            }
            catch (Exception e)
            {
                Version1Ads.log("Inmobi: Placement id must be valid long value: " + placementId);
            }
        }

        return ad;
    }

    public AdvertiserInmobi(Activity activity, String accountId, long placementId)
    {
        _Activity = activity;
        _PlacementId = placementId;

        if(!_SharedInstanceInitialized)
        {
            InMobiSdk.init(_Activity, accountId);
            _SharedInstanceInitialized = true;
        }

        loadAd();
    }

    public void loadAd()
    {
        // Every call replaces _InterstitialAd with a new object, so a call from show while an
        // earlier load is still pending drops that earlier object.
        _InterstitialAd = new InMobiInterstitial(_Activity, _PlacementId, new InMobiInterstitial.InterstitialAdListener2()
        {
            @Override
            public void onAdLoadFailed(InMobiInterstitial inMobiInterstitial, InMobiAdRequestStatus inMobiAdRequestStatus)
            {
                // Only logged; the failure shows up later as isReady returning false.
                Version1Ads.log("Inmobi: onAdLoadFailed: " + inMobiAdRequestStatus.getMessage());
            }

            @Override
            public void onAdReceived(InMobiInterstitial inMobiInterstitial)
            {
                Version1Ads.log("Inmobi: onAdReceived");
            }

            @Override
            public void onAdLoadSucceeded(InMobiInterstitial inMobiInterstitial)
            {
                Version1Ads.log("Inmobi: onAdLoadSucceeded");
            }

            @Override
            public void onAdRewardActionCompleted(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map)
            {
                Version1Ads.log("Inmobi: onAdRewardActionCompleted");
            }

            @Override
            public void onAdDisplayFailed(InMobiInterstitial inMobiInterstitial)
            {
                // Reporting adComplete here keeps the caller from waiting on an ad that never
                // appeared.
                Version1Ads.log("Inmobi: onAdDisplayFailed");

                if(_AdListener != null)
                    _AdListener.adComplete();
            }

            @Override
            public void onAdWillDisplay(InMobiInterstitial inMobiInterstitial)
            {
                Version1Ads.log("Inmobi: onAdWillDisplay");
            }

            @Override
            public void onAdDisplayed(InMobiInterstitial inMobiInterstitial)
            {
                Version1Ads.log("Inmobi: onAdDisplayed");
            }

            @Override
            public void onAdInteraction(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map)
            {
                Version1Ads.log("Inmobi: onAdInteraction");
            }

            @Override
            public void onAdDismissed(InMobiInterstitial inMobiInterstitial)
            {
                Version1Ads.log("Inmobi: onAdDismissed");

                // adComplete is reported once the ad is closed, so the caller resumes only then.
                if(_AdListener != null)
                    _AdListener.adComplete();
            }

            @Override
            public void onUserLeftApplication(InMobiInterstitial inMobiInterstitial)
            {
                Version1Ads.log("Inmobi: onUserLeftApplication");

                if(_AdListener != null)
                    _AdListener.adClickedOut();
            }
        });

        _InterstitialAd.load();
    }

    @Override
    public boolean show(final AdListener adListener)
    {
        // Stored before the readiness check, so a show that returns false still decides who the
        // next callbacks reach.
        _AdListener = adListener;

        boolean ret = false;

        if( _InterstitialAd.isReady() )
        {
            // show is posted to the activity's UI thread, so callers may invoke it from another
            // thread.
            _Activity.runOnUiThread( new Runnable()
            {
                public void run()
                {
                    _InterstitialAd.show();
                }
            } );

            ret = true;
        }
        else
            loadAd();
        return ret;
    }

    @Override
    public boolean isAvailable(final AdListener adListener)
    {
        return ( _InterstitialAd.isReady() );
    }
}
