/*
 * Wraps the IronSource mediation SDK as two Advertiser types: Display for interstitials and Video
 * for rewarded videos. Both drive the same static IronSource calls. A shared static flag lets only
 * the first of the two to be constructed run IronSource.init, and only that instance forwards
 * pause and resume to the SDK. Each constructor registers its instance as the SDK listener for its
 * kind of ad. show stores the caller's AdListener only when it starts an ad, and the SDK callbacks
 * report adComplete or adClickedOut back to it.
 */
package com.dravilix.version1Ads.advertisers;

import android.app.Activity;

import com.dravilix.version1Ads.AdListener;
import com.dravilix.version1Ads.Advertiser;
import com.dravilix.version1Ads.Version1Ads;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import java.util.Map;

public class AdvertiserIronsource
{
    /**
     * Set once and never reset, so any appKey passed to a later constructor plays no part in the
     * init.
     */
    private static boolean _SharedInstanceInitialized = false;

    /**
     * Returns true only to the caller that ran the init. Example: constructing a Display and then
     * a Video gives the Display true and the Video false, so only the Display forwards lifecycle
     * events.
     */
    protected static boolean initializeSharedInstance(Activity activity, String appKey)
    {
        boolean result = false;

        if (!_SharedInstanceInitialized)
        {
            _SharedInstanceInitialized = true;
            IronSource.init(activity, appKey);
            result = true;
        }

        return result;
    }

    public static class Display extends Advertiser implements InterstitialListener
    {
        Activity                _Activity;
        /**
         * Set only by a show that starts an ad; callbacks that arrive before any such show find it
         * null and just log.
         */
        private AdListener      _Listener;
        /**
         * True only for the instance whose construction ran IronSource.init; it gates onPause and
         * onResume.
         */
        private boolean         _Manager    = false;

        public Display(Activity activity, String appKey)
        {
            // Only the first Display or Video created across the app gets true here.
            _Manager    = initializeSharedInstance(activity, appKey);
            _Activity   = activity;
            // The listener is registered before the first load, so that load's ready or failure
            // callback reaches this instance.
            IronSource.setInterstitialListener(this);
            requestAd();
        }

        /**
         * Returns null when the configuration has no "appKey" entry, so a missing key yields no
         * advertiser instead of a construction with a null key.
         */
        public static Advertiser createWithConfiguration(Activity activity, Map<String, String> configuration)
        {
            String appKey = configuration.get("appKey");

            return (appKey != null) ? new Display(activity, appKey) : null;
        }

        /**
         * Returns true once the interstitial has been posted to the UI thread. When none is ready,
         * it requests a load, returns false and leaves the stored listener unchanged.
         */
        public boolean  show(AdListener listener)
        {
            boolean result = false;
            
            if (IronSource.isInterstitialReady() == false)
            {
                requestAd();
            }
            else
            {
                _Listener = listener;

                // Posting to the activity's UI thread lets show be called from any thread, and it
                // returns before the ad appears.
                _Activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        IronSource.showInterstitial();
                    }
                });

                result = true;
            }

            return result;
        }

        public boolean  isAvailable(AdListener listener)
        {
            return IronSource.isInterstitialReady() == true;
        }

        private void requestAd()
        {
            IronSource.loadInterstitial();
        }

        /**
         * Only the managing instance forwards lifecycle calls, so the shared SDK gets each pause
         * or resume once even when both a Display and a Video exist.
         */
        public void onPause(Activity activity)
        {
            if (_Manager)
            {
                IronSource.onPause(activity);
            }
        }

        public void onResume(Activity activity)
        {
            if (_Manager)
            {
                IronSource.onResume(activity);
            }
        }

        public void onInterstitialAdReady()
        {
            Version1Ads.log("IronsourceDisplay: onInterstitialAdReady");
        }

        public void onInterstitialAdLoadFailed(IronSourceError error)
        {
            Version1Ads.log("IronsourceDisplay: onInterstitialAdLoadFailed: " + error.getErrorMessage());
        }

        public void onInterstitialAdOpened()
        {
            Version1Ads.log("IronsourceDisplay: onInterstitialAdOpened");
        }

        /**
         * adComplete is reported first and then the next interstitial is requested, so a fresh
         * load is under way for the following show.
         */
        public void onInterstitialAdClosed()
        {
            Version1Ads.log("IronsourceDisplay: onInterstitialAdClosed");

            if (_Listener != null)
            {
                _Listener.adComplete();
            }

            requestAd();
        }

        public void onInterstitialAdShowSucceeded()
        {
            Version1Ads.log("IronsourceDisplay: onInterstitialAdShowSucceeded");
        }

        /**
         * A failed show still completes the listener so the caller is not left waiting. No reload
         * is requested here; the next show on a not-ready SDK starts one.
         */
        public void onInterstitialAdShowFailed(IronSourceError error)
        {
            Version1Ads.log("IronsourceDisplay: onInterstitialAdShowFailed: " + error.getErrorMessage());

            if (_Listener != null)
            {
                _Listener.adComplete();
            }
        }

        /**
         * Only adClickedOut is reported here; adComplete is left to the closed and show-failed
         * callbacks.
         */
        public void onInterstitialAdClicked()
        {
            Version1Ads.log("IronsourceDisplay: onInterstitialAdShowSucceeded");

            if (_Listener != null)
            {
                _Listener.adClickedOut();
            }
        }
    }

    /**
     * Rewarded-video counterpart of Display, sharing the same init flag and lifecycle gating.
     * Unlike Display, it calls showRewardedVideo directly on the calling thread instead of posting
     * to the UI thread.
     */
    public static class Video extends Advertiser implements RewardedVideoListener
    {
        private boolean     _Manager    = false;
        private AdListener  _Listener;

        public Video(Activity activity, String appKey)
        {
            _Manager = initializeSharedInstance(activity, appKey);
            IronSource.setRewardedVideoListener(this);
            requestAd();
        }

        public static Advertiser createWithConfiguration(Activity activity, Map<String, String> configuration)
        {
            String appKey = configuration.get("appKey");

            return (appKey != null) ? new Video(activity, appKey) : null;
        }

        /**
         * Returns true after showRewardedVideo when the SDK reports a video available, and stores
         * the listener only in that case; otherwise it returns false.
         */
        public boolean  show(AdListener listener)
        {
            boolean result = false;

            if (IronSource.isRewardedVideoAvailable() == false)
            {
                requestAd();
            }
            else
            {
                _Listener = listener;
                IronSource.showRewardedVideo();
                result = true;
            }

            return result;
        }

        public boolean  isAvailable(AdListener listener)
        {
            return IronSource.isRewardedVideoAvailable();
        }

        private void requestAd()
        {

        }

        public void onPause(Activity activity)
        {
            if (_Manager)
            {
                IronSource.onPause(activity);
            }
        }

        public void onResume(Activity activity)
        {
            if (_Manager)
            {
                IronSource.onResume(activity);
            }
        }

        public void onRewardedVideoAdOpened()
        {
            Version1Ads.log("IronsourceVideo: onRewardedVideoAdOpened");
        }

        /**
         * Closing completes the listener. The reward callback below only logs, so the listener is
         * not told whether a reward was earned.
         */
        public  void onRewardedVideoAdClosed()
        {
            Version1Ads.log("IronsourceVideo: onRewardedVideoAdClosed");

            if (_Listener != null)
            {
                _Listener.adComplete();
            }
        }

        public void onRewardedVideoAvailabilityChanged(boolean b)
        {
            Version1Ads.log("IronsourceVideo: onRewardedVideoAvailabilityChanged: " + b);
        }

        public void onRewardedVideoAdStarted()
        {
            Version1Ads.log("IronsourceVideo: onRewardedVideoAdStarted");
        }

        public void onRewardedVideoAdEnded()
        {
            Version1Ads.log("IronsourceVideo: onRewardedVideoAdEnded");
        }

        public void onRewardedVideoAdRewarded(Placement placement)
        {
            Version1Ads.log("IronsourceVideo: onRewardedVideoAdRewarded: " + placement.getPlacementName());
        }

        /**
         * A show failure also completes the listener, matching Display's behaviour.
         */
        public void onRewardedVideoAdShowFailed(IronSourceError error)
        {
            Version1Ads.log("IronsourceVideo: onRewardedVideoAdShowFailed: " + error.getErrorMessage());

            if (_Listener != null)
            {
                _Listener.adComplete();
            }
        }
    }
}
