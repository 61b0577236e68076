/*
 * Wraps AppLovin's interstitial dialog. The constructor initializes the SDK and builds a dialog,
 * and every hidden ad reports adComplete and builds a fresh dialog with new listeners. A click
 * dismisses the dialog and reports adClickedOut to the listener from the last successful show.
 */
package com.dravilix.version1Ads.advertisers;

import android.app.Activity;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinSdk;
import com.dravilix.version1Ads.AdListener;
import com.dravilix.version1Ads.Advertiser;

import java.util.Map;

@SuppressWarnings("unused")
public class AdvertiserApplovin extends Advertiser {

    Activity _Activity;
    AppLovinInterstitialAdDialog _AdDialog;
    AdListener _Listener;
    com.applovin.sdk.AppLovinSdk _Sdk;

    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case, so a missing or other
     * enabled value yields null and no AppLovin advertiser.
     */
    public static Advertiser createWithConfiguration(Activity activity, Map<String, String> configuration) {
        final String state = configuration.get("enabled");
        if(Boolean.parseBoolean(state))
            return new AdvertiserApplovin(activity);

        return null;
    }

    public AdvertiserApplovin(Activity activity) {
        _Activity = activity;

        AppLovinSdk.initializeSdk( activity );
        _Sdk = AppLovinSdk.getInstance( activity );

        loadAd();
    }

    private void loadAd() {
        // Each call replaces _AdDialog, so show and isAvailable always query the newest dialog.
        _AdDialog = AppLovinInterstitialAd.create( _Sdk, _Activity );
        _AdDialog.setAdDisplayListener(new AppLovinAdDisplayListener() {
            public void adDisplayed(AppLovinAd appLovinAd) {
            }

            public void adHidden(AppLovinAd appLovinAd) {
                _Listener.adComplete();
                loadAd();
            }
        });

        _AdDialog.setAdClickListener(new AppLovinAdClickListener() {
            public void adClicked(AppLovinAd appLovinAd) {
                if (_AdDialog != null) {
                    _AdDialog.dismiss();
                }
                _Listener.adClickedOut();
            }
        });
    }

    @Override
    public boolean show(final AdListener listener) {
        boolean ret = false;
        // Only a ready dialog is shown and records the listener; otherwise nothing is requested
        // and false is returned.
        if( _AdDialog.isAdReadyToDisplay() ) {
            _Listener = listener;
            _AdDialog.show();
            ret = true;
        }

        return ret;
    }

    @Override
    public boolean isAvailable(final AdListener listener) {
        return _AdDialog.isAdReadyToDisplay();
    }
}
