/*
 * Wraps the Leadbolt AppTracker SDK as an Advertiser that shows one fixed placement. The
 * constructor starts a session with auto-caching, asks for the placement to be cached, and
 * installs a module listener. That listener turns close and click events into adComplete and
 * adClickedOut on the listener saved by the last show that displayed an ad. show displays the
 * cached module only when AppTracker reports the placement ready; otherwise it asks for caching
 * again and returns false.
 */
package com.dravilix.version1Ads.advertisers;

import android.app.Activity;

import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.track.AppTracker;
import com.dravilix.version1Ads.AdListener;
import com.dravilix.version1Ads.Advertiser;
import com.dravilix.version1Ads.Version1Ads;

import java.util.Map;

public class AdvertiserLeadbolt extends Advertiser
{
    private AdListener  _Listener;
    /**
     * Every cache, readiness and display call uses this one placement name.
     */
    private String      _Placement  = "inapp";
    private Activity    _Activity;

    public AdvertiserLeadbolt(Activity activity, String apiKey) 
    {
        _Activity = activity;
        AppTracker.startSession(activity, apiKey, AppTracker.ENABLE_AUTO_CACHE);
        AppTracker.loadModuleToCache(activity, _Placement);
        AppTracker.setModuleListener(new AppModuleListener() 
        {
            @Override
            public void onModuleLoaded(String placement) 
            {
                // Module is loaded
            }
 
            @Override
            public void onModuleFailed(String placement, String error, boolean cached) 
            {
                // Module failed to load
                Version1Ads.log("Leadbolt, ad failed.");
            }
 
            @Override
            public void onModuleClosed(String placement, boolean flag) 
            {
                // Module is closed
                Version1Ads.log("Leadbolt, ad closed.");
                _Listener.adComplete();
            }
 
            @Override
            public void onModuleCached(String placement) 
            {
                // Module is cached
                Version1Ads.log("Leadbolt, ad cached.");
            }
 
            @Override
            public void onModuleClicked(String placement) 
            {
                // Module Click event
                Version1Ads.log("Leadbolt, ad clicked.");
                _Listener.adClickedOut();
            }
        });
        // A second cache request, made after the module listener is installed; the earlier request
        // ran before any listener was set.
        requestAd();
    }

    private void requestAd()
    {
        AppTracker.loadModuleToCache(_Activity, _Placement);
    }

    /**
     * Returns null when "apiKey" is absent from the configuration.
     */
    public static Advertiser createWithConfiguration(Activity activity, Map<String, String> configuration)
    {
        String apiKey = configuration.get("apiKey");

        return (apiKey != null) ? new AdvertiserLeadbolt(activity, apiKey) : null;
    }

    /**
     * The listener is saved only when the module is displayed, so a call that returns false keeps
     * the previous listener for later callbacks.
     */
    public boolean show(AdListener listener)
    {
        boolean result = false;

        if (!AppTracker.isAdReady(_Placement))
        {
            requestAd();
        }
        else
        {
            _Listener = listener;
            AppTracker.loadModule(_Activity, _Placement);
            result = true;
        }

        return result;
    }

    public boolean isAvailable(AdListener listener)
    {
        return AppTracker.isAdReady(_Placement);
    }
}
