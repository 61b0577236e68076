/*
 * Wraps a Mobfox interstitial as an Advertiser. The InterstitialAd object is built lazily on the
 * UI thread the first time requestAd's runnable runs, and every later requestAd only reloads it.
 * Its listener reloads after each close and relays close and click events to the AdListener set by
 * the latest show call. show posts the display to the UI thread when the ad reports ready;
 * otherwise it requests a load and returns false. Lifecycle and permission results are forwarded
 * to the ad object once it exists.
 */
package com.dravilix.version1Ads.advertisers;

import android.app.Activity;

import com.dravilix.version1Ads.AdListener;
import com.dravilix.version1Ads.Advertiser;
import com.dravilix.version1Ads.Version1Ads;
import com.mobfox.sdk.interstitialads.InterstitialAd;
import com.mobfox.sdk.interstitialads.InterstitialAdListener;

import java.util.Map;

public class AdvertiserMobfox extends Advertiser 
{
    private     Activity            _Activity;

    private     String              _InventoryHash;
    private     AdListener          _Listener;
    /**
     * Null until the first requestAd runnable has run on the UI thread, which is the only place it
     * is assigned.
     */
    private     InterstitialAd      _InterstitialAd;


    public static Advertiser createWithConfiguration(Activity activity, Map<String, String> configuration)
    {
        String inventoryHash = configuration.get("inventoryHash");

        // Returns null when "inventoryHash" is missing.
        return (inventoryHash != null) ? new AdvertiserMobfox(activity, inventoryHash) : null;
    }

    public AdvertiserMobfox(Activity activity, String inventoryHash)
    {
        _Activity       = activity;
        _InventoryHash  = inventoryHash;
        // Creation and the first load are posted to the UI thread, so the constructor returns
        // before the ad object exists.
        requestAd();
    }

    public boolean show(AdListener listener)
    {
        boolean result = false;

        // The listener is replaced on every call, including calls that show nothing and return
        // false.
        _Listener = listener;

        if (!_InterstitialAd.isReady())
        {
            requestAd();
        }
        else
        {
            _Activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    _InterstitialAd.show();
                }
            });

            result = true;
        }

        return result;
    }

    public boolean isAvailable(AdListener listener)
    {
        return _InterstitialAd.isReady();
    }

    /**
     * Creation, listener attachment and load all happen inside one UI-thread runnable, so the
     * listener is attached before the first load starts.
     */
    protected void requestAd()
    {
        _Activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (_InterstitialAd == null)
                {
                    _InterstitialAd = new InterstitialAd(_Activity);
                    _InterstitialAd.setInventoryHash(_InventoryHash);
                    _InterstitialAd.setListener(new InterstitialAdListener()
                    {
                        @Override
                        public void onInterstitialLoaded(InterstitialAd ad)
                        {
                            Version1Ads.log("Mobfox: onInterstitialLoaded");
                        }

                        @Override
                        public void onInterstitialFailed(InterstitialAd ad, Exception e)
                        {
                            Version1Ads.log("Mobfox: onInterstitialFailed: " + e.getMessage());
                        }

                        @Override
                        public void onInterstitialClosed(InterstitialAd ad)
                        {
                            Version1Ads.log("Mobfox: onInterstitialClosed");
                            // The reload is requested before adComplete, so the next ad is already
                            // loading when the caller hears that this one ended.
                            requestAd();
                            if (_Listener != null)
                            {
                                _Listener.adComplete();
                            }
                        }

                        @Override
                        public void onInterstitialShown(InterstitialAd ad)
                        {
                            Version1Ads.log("Mobfox: onInterstitialShown");
                        }

                        @Override
                        public void onInterstitialClicked(InterstitialAd ad)
                        {
                            Version1Ads.log("Mobfox: onInterstitialClicked");

                            if (_Listener != null)
                            {
                                _Listener.adClickedOut();
                            }
                        }

                        @Override
                        public void onInterstitialFinished()
                        {
                            Version1Ads.log("Mobfox: onInterstitialFinished");
                        }
                    });
                }

                _InterstitialAd.load();
            }
        });
    }

    /**
     * There is nothing to pause or resume before the ad object exists, hence the null checks here
     * and in the two methods below.
     */
    public void onPause(Activity activity)
    {
        if (_InterstitialAd != null)
        {
            _InterstitialAd.onPause();
        }
    }

    public void onResume(Activity activity)
    {
        if (_InterstitialAd != null)
        {
            _InterstitialAd.onResume();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (_InterstitialAd != null)
        {
            _InterstitialAd.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
