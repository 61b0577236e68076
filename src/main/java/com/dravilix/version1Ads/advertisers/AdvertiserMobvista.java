/*
 * Wraps the Mobvista SDK as two Advertiser types: Video for rewarded videos and Display for
 * interstitials. A static flag makes the first constructor of either type initialize the SDK once
 * from appId and apiKey; after that, each instance manages its own handler. Each loadAd replaces
 * the handler, and its listener lets only the current handler set the ready flag. Every close or
 * show failure calls loadAd again. show clears the ready flag, calls the handler, and takes its
 * return value from a flag that a failure callback fired during that call can clear.
 */
package com.dravilix.version1Ads.advertisers;

import android.app.Activity;

import com.dravilix.version1Ads.AdListener;
import com.dravilix.version1Ads.Advertiser;
import com.dravilix.version1Ads.Version1Ads;
import com.mobvista.msdk.MobVistaSDK;
import com.mobvista.msdk.out.InterstitialListener;
import com.mobvista.msdk.out.MVInterstitialHandler;
import com.mobvista.msdk.out.MVRewardVideoHandler;
import com.mobvista.msdk.out.MobVistaSDKFactory;
import com.mobvista.msdk.out.RewardVideoListener;

import java.util.HashMap;
import java.util.Map;

public class AdvertiserMobvista
{
    /**
     * Set on the first initialize call and never cleared, so the SDK is configured with the first
     * credentials only.
     */
    private static boolean _SharedInstanceInitialized = false;

    /**
     * The SDK's configuration map is built from appId and apiKey and passed to init together with
     * the activity.
     */
    protected static void initialize(Activity activity, String apiKey, String appId)
    {
        if (!_SharedInstanceInitialized)
        {
            _SharedInstanceInitialized = true;

            MobVistaSDK sdk = MobVistaSDKFactory.getMobVistaSDK();
            Map<String, String> map = sdk.getMVConfigurationMap(appId, apiKey);
            sdk.init(map, activity);
        }
    }

    public static class Video extends Advertiser
    {
        private Activity                _Activity;
        private AdListener              _AdListener;
        private String                  _AdUnitId;
        /**
         * Preset to true by show and cleared by onShowFail, which lets show detect a failure
         * reported during its own handler call.
         */
        private boolean                 _AdShowSuccess      = false;
        /**
         * True only between a show that returned true and the close or failure that ends it; it
         * decides whether a failure must complete the listener.
         */
        private boolean                 _AdShowing          = false;
        private MVRewardVideoHandler    _VideoHandler;
        /**
         * Set by the current handler's load success and cleared by show, so each loaded video is
         * shown at most once.
         */
        private boolean                 _IsReady            = false;

        public Video(Activity activity, String apiKey, String appId, String adUnitId)
        {
            _Activity       = activity;
            _AdUnitId       = adUnitId;

            initialize(activity, apiKey, appId);

            loadAd();
        }

        public static Advertiser createWithConfiguration(Activity activity, Map<String, String> configuration)
        {
            String apiKey   = configuration.get("apiKey");
            String appId    = configuration.get("appId");
            String adUnitId = configuration.get("adUnitId");

            // All three keys must be present; if any one is missing, the result is null.
            return ((apiKey != null) && (appId != null) && (adUnitId != null)) ? new Video(activity, apiKey, appId, adUnitId) : null;
        }

        /**
         * Replaces _VideoHandler on every call; callbacks from an older handler can still
         * arrive, but only the current handler's load changes _IsReady.
         */
        public void loadAd()
        {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("unit_id", _AdUnitId);

            final MVRewardVideoHandler handler = _VideoHandler = new MVRewardVideoHandler(_Activity, _AdUnitId);

            _VideoHandler.setRewardVideoListener(new RewardVideoListener()
            {
                @Override
                public void onVideoLoadSuccess(String unitId)
                {
                    Version1Ads.log("MobvistaVideo: onInterstitialLoadSuccess: " + unitId);

                    if (handler == _VideoHandler)
                        _IsReady = true;
                }

                @Override
                public void onVideoLoadFail(String errorMsg)
                {
                    Version1Ads.log("MobvistaVideo: onVideoLoadFail: " + errorMsg);
                }

                @Override
                public void onAdShow()
                {
                    Version1Ads.log("MobvistaVideo: onAdShow");
                }

                @Override
                public void onAdClose(boolean b, String s, float v)
                {
                    Version1Ads.log("MobvistaVideo: onAdClose: " + s + ": " + v);

                    // Clearing this first means a show failure arriving after the close will not
                    // complete the listener a second time.
                    _AdShowing = false;
                    if (_AdListener != null)
                    {
                        _AdListener.adComplete();
                    }

                    // Closing starts a fresh handler and load, which is how _IsReady can become
                    // true again for the next show.
                    loadAd();
                }

                // A show failure reloads. One inside show makes it return false; one after show
                // has returned true completes the listener, so the caller is not left waiting.
                @Override
                public void onShowFail(String s)
                {
                    Version1Ads.log("MobvistaVideo: onShowFail: " + s);

                    _AdShowSuccess = false;
                    if (_AdShowing && _AdListener != null)
                    {
                        _AdListener.adComplete();
                    }
                    _AdShowing = false;

                    loadAd();
                }

                @Override
                public void onVideoAdClicked(String s)
                {
                    Version1Ads.log("MobvistaVideo: onVideoAdClicked: " + s);
                    if (_AdListener != null)
                    {
                        _AdListener.adClickedOut();
                    }
                }
            });
            _VideoHandler.load();
        }

        @Override
        public boolean  show(AdListener listener)
        {
            boolean result = false;

            // The listener is replaced on every call, even when nothing is shown.
            _AdListener = listener;

            // Example: with _IsReady true, _AdShowSuccess is set true and the handler shows. If
            // onShowFail runs inside that call, it sets _AdShowSuccess false and skips adComplete
            // because _AdShowing is still false, so show returns false. Otherwise show returns
            // true, and _AdShowing becomes true for the later close or failure.
            if (_IsReady)
            {
                _IsReady        = false;
                _AdShowSuccess  = true;
                _AdShowing      = false;
                _VideoHandler.show("");
                result          = _AdShowSuccess;
                _AdShowing      = result;
            }
            else
            {
               // 把广告加载逻辑放到UI线程中
               _Activity.runOnUiThread(new Runnable()
               {
                   @Override
                   public void run()
                   {
                      loadAd();
                   }
               });
            }

            return result;
        }

        @Override
        public boolean isAvailable(AdListener listener)
        {
            return _VideoHandler.isReady();
        }
    }

    /**
     * Interstitial counterpart of Video with the same show bookkeeping. Its load failure also
     * clears the ready flag, and its not-ready path calls loadAd on the calling thread instead of
     * posting to the UI thread.
     */
    public static class Display extends Advertiser
    {
        private Activity                _Activity;
        private AdListener              _AdListener;
        private String                  _AdUnitId;
        private boolean                 _IsReady;
        private boolean                 _ShowSuccess;
        private boolean                 _Showing;
        private MVInterstitialHandler   _InterstitialHandler;

        public Display(Activity activity, String apiKey, String appId, String adUnitId)
        {
            _Activity       = activity;
            _AdUnitId       = adUnitId;
            _IsReady        = false;
            _ShowSuccess    = false;

            initialize(activity, apiKey, appId);

            loadAd();
        }

        public static Advertiser createWithConfiguration(Activity activity, Map<String, String> configuration)
        {
            String apiKey   = configuration.get("apiKey");
            String appId    = configuration.get("appId");
            String adUnitId = configuration.get("adUnitId");

            return ((apiKey != null) && (appId != null) && (adUnitId != null)) ? new Display(activity, apiKey, appId, adUnitId) : null;
        }

        /**
         * The unit id goes in through the "unit_id" map key. Load success and failure of the
         * current handler update _IsReady, which show and isAvailable read.
         */
        public void loadAd()
        {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("unit_id", _AdUnitId);

            // The final local copy lets each callback tell whether it belongs to the handler that
            // is still current.
            final MVInterstitialHandler handler = _InterstitialHandler = new MVInterstitialHandler(_Activity, map);
            _InterstitialHandler.setInterstitialListener(new InterstitialListener()
            {
                @Override
                public void onInterstitialLoadSuccess()
                {
                    Version1Ads.log("MobvistaDisplay: onInterstitialLoadSuccess");

                    if (handler == _InterstitialHandler)
                        _IsReady = true;
                }

                @Override
                public void onInterstitialLoadFail(String s)
                {
                    Version1Ads.log("MobvistaDisplay: onInterstitialLoadFail: " + s);

                    if (handler == _InterstitialHandler)
                        _IsReady = false;
                }

                @Override
                public void onInterstitialShowSuccess()
                {
                    Version1Ads.log("MobvistaDisplay: onInterstitialShowSuccess");
                }

                // A show failure triggers a reload. One after show has returned true also
                // completes the listener, so the caller is not left waiting.
                @Override
                public void onInterstitialShowFail(String s)
                {
                    Version1Ads.log("MobvistaDisplay: onInterstitialShowFail: " + s);

                    _ShowSuccess = false;
                    if (_Showing && _AdListener != null)
                    {
                        _AdListener.adComplete();
                    }
                    _Showing = false;

                    loadAd();
                }

                @Override
                public void onInterstitialClosed()
                {
                    Version1Ads.log("MobvistaDisplay: onInterstitialClosed");

                    // Clearing this before notifying means a later show failure for the same ad
                    // will not complete the listener again.
                    _Showing = false;
                    if (_AdListener != null)
                    {
                        _AdListener.adComplete();
                    }

                    loadAd();
                }

                @Override
                public void onInterstitialAdClick()
                {
                    Version1Ads.log("MobvistaDisplay: onInterstitialAdClick");

                    if (_AdListener != null)
                    {
                        _AdListener.adClickedOut();
                    }
                }
            });

            _InterstitialHandler.preload();
        }

        @Override
        public boolean  show(AdListener listener)
        {
            boolean result = false;

            _AdListener = listener;

            // Same sequence as Video.show: a failure reported during the handler's show makes the
            // result false without calling adComplete. A failure after show has returned true is
            // completed by onInterstitialShowFail instead.
            if (_IsReady)
            {
                _IsReady        = false;
                _ShowSuccess    = true;
                _Showing        = false;
                _InterstitialHandler.show();
                result          = _ShowSuccess;
                _Showing        = result;
            }
            else
            {
                loadAd();
            }

            return result;
        }

        @Override
        public boolean  isAvailable(AdListener listener)
        {
            // Reports only the wrapper's flag: true after the current handler's load success,
            // false again once show consumes it or a load of the current handler fails.
            return _IsReady;
        }
    }
}
