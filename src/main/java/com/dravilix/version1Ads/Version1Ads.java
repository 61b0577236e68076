/*
 * Mediates full-screen ads across many ad networks and drives an AdMob banner for a host Activity.
 * Networks enter _Advertisers in two ways. The initialize methods queue a factory on a timer, and
 * that factory builds the advertiser on the UI thread. Mediation JSON, first read from
 * SharedPreferences and then refreshed by a background download, builds advertisers by reflection
 * from its "config" block. showAd walks the mediation's preferred network order, keeps only the
 * networks listed for the slot, and stops at the first advertiser whose show succeeds; adComplete
 * and adClickedOut, called back through AdListener, reopen or block later attempts. The host must
 * forward its lifecycle and instance-state calls so that each advertiser and the banner see them
 * and so that banner and click-out state survive recreation.
 */
package com.dravilix.version1Ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.dravilix.version1Ads.advertisers.AdvertiserAdmob;
import com.dravilix.version1Ads.advertisers.AdvertiserAerserv;
import com.dravilix.version1Ads.advertisers.AdvertiserAmazon;
import com.dravilix.version1Ads.advertisers.AdvertiserApplovin;
import com.dravilix.version1Ads.advertisers.AdvertiserChartboost;
import com.dravilix.version1Ads.advertisers.AdvertiserFacebook;
import com.dravilix.version1Ads.advertisers.AdvertiserInmobi;
import com.dravilix.version1Ads.advertisers.AdvertiserIronsource;
import com.dravilix.version1Ads.advertisers.AdvertiserLeadbolt;
import com.dravilix.version1Ads.advertisers.AdvertiserMobfox;
import com.dravilix.version1Ads.advertisers.AdvertiserMobvista;
import com.dravilix.version1Ads.advertisers.AdvertiserMopub;
import com.dravilix.version1Ads.advertisers.AdvertiserSmaatoDisplay;
import com.dravilix.version1Ads.advertisers.AdvertiserSmaatoVideo;
import com.dravilix.version1Ads.advertisers.AdvertiserTremor;
import com.dravilix.version1Ads.advertisers.AdvertiserUnity;
import com.dravilix.version1Ads.advertisers.AdvertiserYouAPPiDisplay;
import com.dravilix.version1Ads.advertisers.AdvertiserYouAPPiVideo;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the AdListener for every advertiser: show(this) and isAvailable(this) hand this instance
 * over, so their callbacks land in adComplete and adClickedOut below. Most state is touched on the
 * UI thread, but registerAdvertiser's timer tasks read _DisabledNetworks from a Timer thread.
 */
public class Version1Ads implements AdListener {
    private Activity _Activity;
    private SharedPreferences _Preferences;
    /**
     * True from the moment a mediated showAd starts trying networks until adComplete; a successful
     * show leaves it true, so every later showAd is skipped until the advertiser calls back.
     */
    private boolean _AdRunning;
    private String _URL;
    private boolean _MediationDataIsLoading;
    /**
     * When set, showAd uses only this network, and createAdvertiser builds no other network from
     * mediation config.
     */
    private String _TestAdvertiser;
    private Listener _Listener;
    /**
     * Set by adClickedOut and cleared only in onResume, so no ad is shown while the user is away
     * following an ad click.
     */
    private boolean _ClickedOut = false;
    private AdView _Banner = null;
    /**
     * Flipped at the start of showBannerAd and hideBannerAd, before their UI-thread blocks run, so
     * it holds the requested state rather than what is currently drawn.
     */
    private boolean _BannerShowing = false;
    /**
     * Screen y of a bottom banner, measured once by getBannerAdBounds and saved in the instance
     * state; zero means it has not been measured yet.
     */
    private int _BannerY = 0;

    // Advertiser
    private int _InitializationDelay;
    /**
     * Each registerAdvertiser call schedules its task _InitializationDelay + 1 ms ahead and then
     * adds the increment. Both start at zero in the constructor and nothing shown changes the
     * increment, so every task fires about 1 ms after registration.
     */
    private int _InitializationDelayIncrement;

    // Mediation
    private ArrayList<String> _PreferredOrder = new ArrayList<String>();
    /**
     * _PreferredOrder, _DisabledNetworks and _AdSlots are replaced together by applyMediation only
     * after the whole JSON has parsed, so a bad download leaves the previous values in place.
     */
    private ArrayList<String> _DisabledNetworks = new ArrayList<String>();
    private Map<String, ArrayList<String>> _AdSlots = new HashMap<String, ArrayList<String>>();
    /**
     * Maps a network name to its live advertiser. The first entry for a name wins, whether it came
     * from an initialize method or from mediation config.
     */
    private Map<String, Advertiser> _Advertisers = new HashMap<String, Advertiser>();
    /**
     * Name-to-factory table filled once in the constructor; it decides which "config" names
     * createAdvertiser is able to build.
     */
    private Map<String, DynamicAdvertiserFactory> _DynamicAdvertisers = new HashMap<String, DynamicAdvertiserFactory>();
    /**
     * Loaded from the "disabled" preference, then possibly overwritten by a restored bundle.
     */
    private boolean _AdsDisabled;

    /**
     * Static, so these switches apply to every instance in the process; _DebuggingEnabled defaults
     * to false, which keeps log silent.
     */
    private static boolean _LiveTestingEnabled = false;
    private static boolean _DebuggingEnabled;

    /**
     * This is where the SDK should be initialized. This should be called from an Activity.
     *
     * @param activity
     * @param savedInstanceState
     */
    public Version1Ads(Activity activity, Bundle savedInstanceState) {
        _Activity = activity;
        _MediationDataIsLoading = false;
        // The mediation cache and the permanent disable flag share this private preferences file,
        // under the keys "mediation" and "disabled".
        _Preferences = _Activity.getSharedPreferences("version1Ads", Context.MODE_PRIVATE);
        _AdsDisabled = _Preferences.getBoolean("disabled", false);
        _InitializationDelay = 0;
        _InitializationDelayIncrement = 0;

        // Dynamic factories must exist before any mediation JSON is applied. Restoring state last
        // lets a saved bundle override the _AdsDisabled value just read from preferences.
        registerDynamicAdvertisers();
        onRestoreInstanceState(savedInstanceState);
    }

    /**
     * A test advertiser can be set so a particular ad network is always used, rather than depending on the
     * mediation. Should be used during development only.
     *
     * @param advertiser
     */
    public void setTestAdvertiser(String advertiser) {
        // Null and an empty string both clear the test advertiser, which returns showAd to normal
        // mediation.
        if (advertiser == null || advertiser.isEmpty()) {
            _TestAdvertiser = null;
        } else {
            _TestAdvertiser = advertiser;
        }
    }

    /**
     * Disables ads permanently(state is saved to application preferences).
     *
     * @param disable
     */
    public void setAdsPermanentlyDisabled(boolean disable) {
        // The preference persists across launches. The field change takes effect at once for
        // showAd, banner setup and registerAdvertiser, but advertisers already created stay in
        // _Advertisers.
        SharedPreferences.Editor editor = _Preferences.edit();
        editor.putBoolean("disabled", disable);
        editor.apply();
        _AdsDisabled = disable;
    }

    /**
     * @return Whether ads have been permanently disabled.
     */
    public boolean getAdsPermanentlyDisabled() {
        return _AdsDisabled;
    }

    /**
     * Optional listener that will be called when an ad is finished.
     *
     * @param listener
     */
    public void setListener(Listener listener) {
        _Listener = listener;
    }

    /**
     * Sets the base URL location of where to check for mediation data.
     *
     * @param url
     * @param name
     */
    public void setMediationUrl(String url, String name) {
        // Example: url "base" and name "game" give "base/game.txt". This must run before
        // loadMediationData has an address to download from.
        _URL = url + "/" + name + ".txt";

        // Check if any mediation data has been cached.
        String cache = retrieveCachedMediationData();

        // Cached JSON is applied first so that slots work right away; the fresh download then
        // replaces it if it parses.
        if (cache != null) {
            // Use the cached data.
            applyMediation(cache);
        }

        // Attempt to load fresh mediation data.
        loadMediationData();
    }

    /**
     * Attempts to show an ad with the specified ad slot id.
     *
     * @param adSlot The id of the ad slot.
     * @return True if an ad was shown.
     */
    public boolean showAd(String adSlot) {
        // The result is true only when an advertiser actually began showing. Checks run in this
        // order: permanent disable, pending click-out, ad already running, cooldown, then the test
        // advertiser or mediation.
        boolean adShowing = false;

        if (!_AdsDisabled) {
            if (_ClickedOut) {
                log("Currently handling a click out.");
            } else if (_AdRunning) {
                log("An ad is already running. Skipping ad slot.");
            } else {
                // Milliseconds since the last adComplete. _LastAdCompleteTime starts at 0, so the
                // first request always passes. For example, a completion at 5000 ms and a request
                // at 5600 ms give 600 < 1000, so the slot is skipped.
                long timeout = System.currentTimeMillis() - _LastAdCompleteTime;

                if (timeout < AD_SHOW_TIMEOUT_MS) {
                    log("Ad request has occurred too soon after " + timeout + "ms. Skipping ad slot.");
                } else if (_TestAdvertiser != null) {
                    // The test path ignores slots and preferred order. An unknown test name shows
                    // nothing and leaves _AdRunning unchanged.
                    if (_Advertisers.containsKey(_TestAdvertiser)) {
                        Advertiser advertiser = _Advertisers.get(_TestAdvertiser);
                        _AdRunning = advertiser.show(this);
                        adShowing = _AdRunning;
                    }
                } else {
                    // Set before trying networks, so a reentrant showAd or a callback that arrives
                    // during the attempts sees an ad as running.
                    _AdRunning = true;

                    try {
                        logAnalyticsEvent("v1_show_ad_slot_" + adSlot);

                        // Get a list of networks preferred order
                        if (_AdSlots.containsKey(adSlot)) {
                            logAnalyticsEvent("v1_show_ad");

                            // The preferred order sets priority and the slot list sets membership.
                            // With order [a, b, c] and slot [c, a], a is tried first, then c; b is
                            // never tried, and neither is a listed network that has no advertiser.
                            ArrayList<String> networks = _AdSlots.get(adSlot);

                            // Loop through all preferred networks
                            for (String preferredNetwork : _PreferredOrder) {
                                // Check if we use the network in the adSlot
                                if (networks.contains(preferredNetwork)) {
                                    // Check if we have the network present
                                    if (_Advertisers.containsKey(preferredNetwork)) {
                                        log("Attempting to show ad slot: " + adSlot + " on network: " + preferredNetwork);

                                        logAnalyticsEvent("v1_try_show_ad_" + preferredNetwork);

                                        Advertiser advertiser = _Advertisers.get(preferredNetwork);

                                        // On success _AdRunning stays true and the method returns
                                        // at once, so the failure event and the reset below are
                                        // skipped.
                                        if (advertiser.show(this)) {
                                            // Found an ad and showing it
                                            log("Showing ad slot: " + adSlot + " on network: " + preferredNetwork);

                                            logAnalyticsEvent("v1_show_ad_success_" + preferredNetwork);
                                            logAnalyticsEvent("v1_show_ad_success");

                                            return true;
                                        }

                                        log("No ads available to show at ad slot: " + adSlot + " on network: " + preferredNetwork);

                                        logAnalyticsEvent("v1_show_ad_failed_" + preferredNetwork);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // An exception from any advertiser ends the whole attempt, and the
                        // remaining networks are not tried.
                        log(e);
                    }

                    logAnalyticsEvent("v1_show_ad_failed");

                    // Reached when no network showed an ad, including an unknown slot or a slot
                    // with no matching advertiser, so the next showAd may try again.
                    _AdRunning = false;
                }
            }
        }

        return adShowing;
    }

    /**
     * Checks all known mediation config for an ad that is available.
     *
     * @param adSlot
     * @return True if an ad is available.
     */
    public boolean isAdAvailable(String adSlot) {
        // Get a list of networks preferred order
        if (_AdSlots.containsKey(adSlot)) {
            // Uses the same order and membership rules as showAd but only asks isAvailable. It
            // does not look at the disable flag, click-out, cooldown or test advertiser, and it
            // returns true at the first network that reports an ad.
            ArrayList<String> networks = _AdSlots.get(adSlot);

            // Loop through all preferred networks
            for (String preferredNetwork : _PreferredOrder) {
                // Check if we use the network in the adSlot
                if (networks.contains(preferredNetwork)) {
                    // Check if we have the network present
                    Advertiser advertiser = _Advertisers.get(preferredNetwork);

                    if (advertiser != null && advertiser.isAvailable(this)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Checks if an ad is currently running.
     */
    public boolean isAdRunning() {
        return _AdRunning;
    }

    @Override
    public void adComplete() {
        // Clearing the running flag and stamping the time starts the 1000 ms cooldown that showAd
        // checks, so a showAd made straight from the listener is skipped.
        _AdRunning = false;
        _LastAdCompleteTime = System.currentTimeMillis();

        if (_Listener != null) {
            _Listener.adComplete();
        }
    }

    @Override
    public void adClickedOut() {
        // Only onResume clears this, so showAd refuses ads until the activity comes back.
        _ClickedOut = true;
    }

    @Override
    public Activity getActivty() {
        return _Activity;
    }

    @Override
    public int getRequestCode() {
        // Every advertiser receives the same constant.
        return 0x1AD;
    }

    /**
     * Initializes the ad network AdMob to display banner advertisements.
     *
     * @param adUnitId
     */
    public void initializeAdMobBanners(final String adUnitId) {
        // Nothing is created while ads are permanently disabled, and every banner method checks
        // _Banner for null, so they all do nothing in that case.
        if (!_AdsDisabled) {
            // A new banner is not on screen yet, whatever a restored showing flag says, so the
            // next showBannerAd shows it.
            _BannerShowing = false;
            // runOnUiThread runs the block at once when called on the UI thread and posts it
            // otherwise; in the posted case _Banner stays null until the block runs, and
            // showBannerAd does nothing in the meantime.
            _Activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Create Banner
                    _Banner = new AdView(_Activity);
                    // SMART_BANNER sizes the ad to the screen width.
                    _Banner.setAdSize(AdSize.SMART_BANNER);
                    _Banner.setAdUnitId(adUnitId);

                    // Load the ad
                    AdRequest adRequest = new AdRequest.Builder().build();
                    _Banner.loadAd(adRequest);
                }
            });
        }
    }

    /**
     * Shows a banner advertisement at a specific location(top of the screen or bottom).
     *
     * @param bannerAdPosition The location of where to position the banner ad.
     * @param animated         Whether to animate the sliding in/out of the ad.
     */
    public void showBannerAd(final int bannerAdPosition, final boolean animated) {
        // Only a change from hidden to shown does any work; repeated calls while the banner is
        // showing are ignored. The position recorded here is the one hideBannerAd later slides out
        // toward.
        if (_Banner != null && !_BannerShowing) {
            _BannerShowing = true;
            _BannerLocation = bannerAdPosition;

            _Activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // After the first show the banner's parent is the LinearLayout created below,
                    // so later shows reuse it instead of adding another layout.
                    LinearLayout layout = (LinearLayout) _Banner.getParent();

                    if (layout == null) {
                        // Construct a layout for the banner
                        layout = new LinearLayout(_Activity);
                        // The full-screen layout exists only to place the banner through its
                        // gravity.
                        layout.addView(_Banner);

                        // Attach the layout to the activity's content
                        _Activity.addContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    }

                    final int offset;

                    // The offset is the banner height: negative for the top, so the slide starts
                    // above the screen edge, and positive for the bottom, so it starts below. For
                    // example, a 150 px bottom banner starts 150 px down. A banner that has not
                    // been laid out yet has height 0, so its slide has no travel.
                    if (bannerAdPosition == BANNER_AD_LOCATION_TOP) {
                        layout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

                        offset = -_Banner.getHeight();
                    } else {
                        layout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

                        offset = _Banner.getHeight();
                    }

                    // Make the banner visible
                    _Banner.setBackgroundColor(Color.BLACK);
                    _Banner.setBackgroundColor(Color.TRANSPARENT);
                    _Banner.setVisibility(View.VISIBLE);
                    // Drops the off-screen offset a hide's fill-after animation left on the layout.
                    layout.clearAnimation();

                    if (animated) {
                        // Without animation the banner simply appears, because the cleared
                        // animation has already left the layout at rest.
                        Animation animation = new TranslateAnimation(0, 0, offset, 0);
                        animation.setDuration(500);

                        if (layout == null) {
                            logAnalyticsEvent("Banner Layout Null Show", new String[0], new String[0]);
                        } else if (animation == null) {
                            logAnalyticsEvent("Banner Animation Null Show", new String[0], new String[0]);
                        } else {
                            layout.startAnimation(animation);
                        }
                    }
                }
            });
        }
    }

    /**
     * Hides the banner advertisement.
     *
     * @param animated Whether to animate the sliding out of the ad.
     */
    public void hideBannerAd(final boolean animated) {
        // Only a change from shown to hidden does any work. The flag is cleared before the UI
        // block runs, so a showBannerAd made during the slide-out is not ignored.
        if (_Banner != null && _BannerShowing) {
            _BannerShowing = false;

            _Activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LinearLayout layout = (LinearLayout) _Banner.getParent();

                    final int offset;

                    // Uses the position recorded by the last showBannerAd, so the banner leaves
                    // the way it came in.
                    if (_BannerLocation == BANNER_AD_LOCATION_TOP) {
                        offset = -_Banner.getHeight();
                    } else {
                        offset = _Banner.getHeight();
                    }

                    Animation animation = new TranslateAnimation(0, 0, 0, offset);
                    // The non-animated hide still runs a zero-length animation, so it goes through
                    // the same fill-after and end callback.
                    animation.setDuration(animated ? 500 : 0);
                    // Fill-after keeps the layout shifted off screen after the animation ends; the
                    // clearAnimation in showBannerAd undoes it.
                    animation.setFillAfter(true);

                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // If showBannerAd ran while the slide-out was in progress, the flag is
                            // true again and the banner must stay visible.
                            if (!_BannerShowing) {

                                _Banner.setVisibility(View.INVISIBLE);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    if (layout == null) {
                        logAnalyticsEvent("Banner Layout Null Hide", new String[0], new String[0]);
                    } else if (animation == null) {
                        logAnalyticsEvent("Banner Animation Null Hide", new String[0], new String[0]);
                    } else {
                        layout.startAnimation(animation);
                    }
                }
            });
        }
    }

    /**
     * Check if a banner ad is currently showing.
     * @return True if a banner ad is visible on screen.
     */
    public boolean isBannerAdShowing() {
        return _BannerShowing;
    }

    /**
     * Gets the current position and size of the banner advertisement.
     * @param bannerAdBoundsType What type of bounds to return.
     * @return An array containing the bounds: x, y, width and height.
     */
    public int[] getBannerAdBounds(int bannerAdBoundsType) {
        // Returns {x, y, width, height}; all four stay zero when no banner exists.
        int x = 0;
        int y = 0;
        int width = 0;
        int height = 0;

        if (_Banner != null) {
            // The constant kind reports a fixed y: 0 for a top banner. For a bottom banner it
            // reports the on-screen y, measured once and reused; a measurement of 0 counts as
            // unmeasured, so it is taken again on the next call.
            if (bannerAdBoundsType == BANNER_AD_BOUNDS_TYPE_CONSTANT) {
                if (_BannerLocation == BANNER_AD_LOCATION_BOTTOM) {
                    if (_BannerY == 0) {
                        int[] location = new int[2];
                        _Banner.getLocationOnScreen(location);
                        _BannerY = location[1];
                    }

                    y = _BannerY;
                }
            } else {
                // Other kinds read the banner's position within its parent layout on each call.
                x = Math.round(_Banner.getX());
                y = Math.round(_Banner.getY());
            }

            width = Math.round(_Banner.getWidth());
            height = Math.round(_Banner.getHeight());
        }

        return new int[]{x, y, width, height};
    }

    /**
     * Initializes the ad network Tremor.
     * @param appId
     */
    public void initializeTremor(final String appId) {
        // Like every initialize method below, this only queues a factory through
        // registerAdvertiser. The advertiser exists once the timer task and its UI-thread block
        // have run, and never if ads are disabled or the mediation then known lists the name as
        // disabled.
        registerAdvertiser("tremor", new AdvertiserFactory() {
            @Override
            public Advertiser create() {
                return new AdvertiserTremor(_Activity, appId);
            }
        });
    }

    /**
     * Does nothing.
     * @param zoneId
     */
    public void initializeAppSponsor(final String zoneId) {
    }

    /**
     * Initializes the ad network Chartboost.
     * @param appId
     * @param appSignature
     */
    public void initializeChartboost(final String appId, final String appSignature) {
        registerAdvertiser("chartboost", new AdvertiserFactory() {
            @Override
            public Advertiser create() {
                return new AdvertiserChartboost(_Activity, appId, appSignature);
            }
        });
    }

    /**
     * Initializes the ad network Applovin.
     */
    public void initializeApplovin() {
        registerAdvertiser("applovin", new AdvertiserFactory() {
            @Override
            public Advertiser create() {
                return new AdvertiserApplovin(_Activity);
            }
        });
    }

    /**
     * Initializes the ad network Amazon.
     * @param appKey
     */
    public void initializeAmazon(final String appKey) {
        registerAdvertiser("amazon", new AdvertiserFactory() {
            @Override
            public Advertiser create() {
                return new AdvertiserAmazon(_Activity, appKey);
            }
        });
    }

    /**
     * Initializes the ad network Aerserv.
     * @param placement
     */
    public void initializeAerserv(final String placement) {
        // Registered under "aerservVideo"; mediation slots and the disabled list must use that
        // exact name.
        registerAdvertiser("aerservVideo", new AdvertiserFactory() {
            @Override
            public Advertiser create() {
                return new AdvertiserAerserv(_Activity, placement);
            }
        });
    }

    /**
     * Initializes the ad network AdMob for video advertisements.
     * @param adUnitId
     */
    public void initializeAdmobVideo(final String adUnitId) {
        // "admobVideo" and "admobDisplay" build the same AdvertiserAdmob class from an ad unit id;
        // only the registry name differs, and that name is what slots and preferred order refer
        // to.
        registerAdvertiser("admobVideo", new AdvertiserFactory() {
            @Override
            public Advertiser create() {
                return new AdvertiserAdmob(_Activity, adUnitId);
            }
        });
    }

    /**
     * Initializes the ad network Mopub.
     * @param adUnitId
     */
    public void initializeMopub(final String adUnitId) {
        registerAdvertiser("mopub", new AdvertiserFactory() {
            @Override
            public Advertiser create() {
                return new AdvertiserMopub(_Activity, adUnitId);
            }
        });
    }

    /**
     * Initializes the ad network AdMob for Display advertisements.
     * @param adUnitId
     */
    public void initializeAdmobDisplay(final String adUnitId) {
        registerAdvertiser("admobDisplay", new AdvertiserFactory() {
            @Override
            public Advertiser create() {
                return new AdvertiserAdmob(_Activity, adUnitId);
            }
        });
    }

    /**
     * Initializes the ad network Unity Ads.
     * @param gameId
     */
    public void initializeUnityAds(final String gameId) {
        registerAdvertiser("unityads", new AdvertiserFactory() {
            @Override
            public Advertiser create() {
                return new AdvertiserUnity(_Activity, gameId);
            }
        });
    }

    /**
     * Initializes the ad network Facebook Ads.
     * @param placementId
     */
    public void initializeFacebookAds(final String placementId) {
        registerAdvertiser("facebookAds", new AdvertiserFactory() {
            @Override
            public Advertiser create() {
                return new AdvertiserFacebook(_Activity, placementId);
            }
        });
    }

    /**
     * Initializes the ad network YouAPPi to display static ads.
     * @param appToken
     */
    public void initializeYouAPPiDisplay(final String appToken) {
        registerAdvertiser("youappiDisplay", new AdvertiserFactory() {
            @Override
            public Advertiser create() {
                return new AdvertiserYouAPPiDisplay(_Activity, appToken);
            }
        });
    }

    /**
     * Initializes the ad network YouAPPi to display video ads.
     * @param appToken
     */
    public void initializeYouAPPiVideo(final String appToken) {
        registerAdvertiser("youappiVideo", new AdvertiserFactory() {
            @Override
            public Advertiser create() {
                return new AdvertiserYouAPPiVideo(_Activity, appToken);
            }
        });
    }

    /**
     * Initializes the ad network Leadbolt.
     * @param apiKey
     */
    public void initializeLeadbolt(final String apiKey) {
        registerAdvertiser("leadbolt", new AdvertiserFactory() {
            @Override
            public Advertiser create() {
                return new AdvertiserLeadbolt(_Activity, apiKey);
            }
        });
    }

    /**
     * Initializes the ad network Mobvista to display static advertisements.
     * @param apiKey
     * @param appId
     * @param adId
     */
    public void initializeMobvistaDisplay(final String apiKey, final String appId, final String adId) {
        registerAdvertiser("mobvistaDisplay", new AdvertiserFactory() {
            @Override
            public Advertiser create() {
                return new AdvertiserMobvista.Display(_Activity, apiKey, appId, adId);
            }
        });
    }

    /**
     * Initializes the ad network Mobvista to display video advertisements.
     * @param apiKey
     * @param appId
     * @param adId
     */
    public void initializeMobvistaVideo(final String apiKey, final String appId, final String adId) {
        registerAdvertiser("mobvistaVideo", new AdvertiserFactory() {
            @Override
            public Advertiser create() {
                return new AdvertiserMobvista.Video(_Activity, apiKey, appId, adId);
            }
        });
    }

    /**
     * Initializes the ad network InMobi to display static advertisements.
     * @param appId
     * @param adId
     * @param placementId
     */
    public void initializeInmobiDisplay(final String appId, final String adId, final long placementId) {
        registerAdvertiser("inmobi", new AdvertiserFactory() {
            @Override
            public Advertiser create() {
                // Only adId and placementId reach AdvertiserInmobi, and the "inmobiVideo"
                // registration below builds the same class.
                return new AdvertiserInmobi(_Activity, adId, placementId);
            }
        });
    }

    /**
     * Initializes the ad network InMobi to display video advertisements.
     * @param appId
     * @param adId
     * @param placementId
     */
    public void initializeInmobiVideo(final String appId, final String adId, final long placementId) {
        registerAdvertiser("inmobiVideo", new AdvertiserFactory() {
            @Override
            public Advertiser create() {
                return new AdvertiserInmobi(_Activity, adId, placementId);
            }
        });
    }

    /**
     * Initializes the ad network IronSource to display advertisements.
     * @param appId
     * @param adId
     * @param placementId
     */
    public void initializeIronsource(final String appId, final String adId, final long placementId) {
        registerAdvertiser("ironsource", new AdvertiserFactory() {
            @Override
            public Advertiser create() {
                // Only adId reaches the advertiser.
                return new AdvertiserIronsource.Display(_Activity, adId);
            }
        });
    }

    /**
     * Initializes the ad network MobFox to display advertisements.
     * @param appId
     * @param adId
     */
    public void initializeMobfox(final String appId, final String adId) {
        registerAdvertiser("mobfox", new AdvertiserFactory() {
            @Override
            public Advertiser create() {
                return new AdvertiserMobfox(_Activity, adId);
            }
        });
    }

    /**
     * Initializes Flurry analytics.
     * @param appKey
     */
    public void initializeFlurry(String appKey) {
        // Builds the Flurry agent that logAnalyticsEvent reports to, with Flurry's own logging
        // turned off.
        new FlurryAgent.Builder()
                .withLogEnabled(false)
                .build(_Activity, appKey);
    }

    public void logAnalyticsEvent(String eventName) {
        FlurryAgent.logEvent(eventName);
    }

    public void logAnalyticsEvent(String eventName, String[] parameterNames, String[] parameterValues) {
        // With no names, or with names and values of different lengths such as 2 names and 1
        // value, the event is sent without parameters rather than with a partial map.
        if (parameterNames.length == 0 || parameterNames.length != parameterValues.length) {
            FlurryAgent.logEvent(eventName);
        } else {
            Map<String, String> parameters = new HashMap<String, String>();

            for (int i = 0; i < parameterNames.length; ++i) {
                // A repeated name keeps its last value.
                parameters.put(parameterNames[i], parameterValues[i]);
            }

            FlurryAgent.logEvent(eventName, parameters);
        }
    }

    private String retrieveCachedMediationData() {
        // Returns null when nothing has been cached, which setMediationUrl treats as having no
        // cache.
        return _Preferences.getString("mediation", null);
    }

    /**
     * Only JSON that applyMediation accepted is stored, through applyMediationAndCache.
     */
    private void cacheMediationData(String json) {
        SharedPreferences.Editor editor = _Preferences.edit();
        editor.putString("mediation", json);
        editor.apply();
    }

    /**
     * The result selects the "geo-" key in the mediation JSON; the locale's country is used only
     * if querying the SIM throws.
     */
    private String getCountryIso() {
        String countryIso;

        try {
            TelephonyManager tele = (TelephonyManager) _Activity.getSystemService(Context.TELEPHONY_SERVICE);
            countryIso = tele.getSimCountryIso();
        } catch(Exception e) {
            log(e);
            countryIso = Locale.getDefault().getCountry();
        }

        return countryIso;
    }

    public void onStart() {
        // Forwards to each advertiser, then refreshes mediation; the loading flag turns the
        // refresh into a no-op while a download is still pending.
        for (Advertiser advertiser : _Advertisers.values()) {
            advertiser.onStart(_Activity);
        }

        loadMediationData();
    }

    public void onStop() {
        for (Advertiser advertiser : _Advertisers.values()) {
            advertiser.onStop(_Activity);
        }
    }

    public void onResume() {
        for (Advertiser advertiser : _Advertisers.values()) {
            advertiser.onResume(_Activity);
        }

        if (_Banner != null) {
            _Banner.resume();
        }

        // Returning to the activity ends a click-out, so showAd may show ads again.
        _ClickedOut = false;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (Advertiser advertiser : _Advertisers.values()) {
            advertiser.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Stores the state in a nested bundle under "version1Ads"; onRestoreInstanceState, called from
     * the constructor, reads it back.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Bundle data = new Bundle();
        data.putBoolean("adsDisabled", _AdsDisabled);
        data.putBoolean("bannerShowing", _BannerShowing);
        data.putBoolean("clickedOut", _ClickedOut);
        data.putInt("bannerLocation", _BannerLocation);
        data.putInt("bannerY", _BannerY);
        savedInstanceState.putBundle("version1Ads", data);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            Bundle data = savedInstanceState.getBundle("version1Ads");

            if (data != null) {
                _AdsDisabled = data.getBoolean("adsDisabled");
                _BannerShowing = data.getBoolean("bannerShowing");
                _ClickedOut = data.getBoolean("clickedOut");
                // Restoring the location and the measured y keeps hideBannerAd and
                // getBannerAdBounds consistent with the last placement.
                _BannerLocation = data.getInt("bannerLocation");
                _BannerY = data.getInt("bannerY");
            }
        }
    }

    public void onPause() {
        for (Advertiser advertiser : _Advertisers.values()) {
            advertiser.onPause(_Activity);
        }

        if (_Banner != null) {
            _Banner.pause();
        }
    }

    public void onDestroy() {
        for (Advertiser advertiser : _Advertisers.values()) {
            advertiser.onDestroy(_Activity);
        }
    }

    public boolean onBackPressed() {
        boolean handled = false;

        // Every advertiser is asked, even after one has handled the press; the result is true if
        // any of them did.
        for (Advertiser advertiser : _Advertisers.values()) {
            if (advertiser.onBackPressed()) {
                handled = true;
            }
        }

        return handled;
    }

    public static void log(String message) {
        // All logging goes through these two methods and stays silent unless enableDebugging has
        // been called.
        if (_DebuggingEnabled) {
            Log.i("version1Ads", message);
        }
    }

    public static void log(Exception e) {
        if (_DebuggingEnabled) {
            // getLocalizedMessage can be null for some exceptions, and the logger needs a message.
            Log.e("version1Ads", String.valueOf(e.getLocalizedMessage()));
        }
    }

    public static boolean isDebuggingEnabled() {
        return _DebuggingEnabled;
    }

    public static boolean isLiveTestingEnabled() {
        return _LiveTestingEnabled;
    }

    /**
     * Enables live testing. This must be disabled before releasing the app.
     */
    @Deprecated
    public static void enableLiveTesting() {
        // These warnings appear only if debugging was enabled first, because log checks
        // _DebuggingEnabled.
        log("*****************");
        log("*****************");
        log("!!! WARNING LIVE TESTING ENABLED !!!");
        log("!!! DISABLE BEFORE RELEASING APP !!!");
        log("*****************");
        log("*****************");

        // Live testing lets applyMediation honor a "test" network named in the downloaded JSON.
        _LiveTestingEnabled = true;
    }

    @Deprecated
    public static void enableDebugging() {
        _DebuggingEnabled = true;
    }

    private ArrayList<String> toStringArray(JSONArray jsonArray) throws JSONException {
        // Converts each element with getString; any failure is thrown to the caller, which then
        // abandons the whole mediation.
        ArrayList<String> list = new ArrayList<>(jsonArray.length());

        for (int i = 0; i < jsonArray.length(); ++i) {
            list.add(jsonArray.getString(i));
        }

        return list;
    }

    private Map<String, String> toStringMap(JSONObject jsonObject) throws JSONException {
        // Flattens one network's config object into the string map handed to
        // createWithConfiguration.
        final Iterator<String> keys = jsonObject.keys();
        Map<String, String> map = new HashMap<>();

        while (keys.hasNext()) {
            final String key = keys.next();
            map.put(key, jsonObject.getString(key));
        }

        return map;
    }

    private void registerDynamicAdvertiser(final String name, final Class<?> c) {
        _DynamicAdvertisers.put(name, new DynamicAdvertiserFactory() {
            @Override
            public Advertiser create(Activity activity, Map<String, String> configuration) {
                Advertiser advertiser = null;
                try {
                    // The class must expose a public static createWithConfiguration(Activity,
                    // Map); invoke receives null as its target because the method is static. A
                    // missing method or a throwing factory is logged and yields null.
                    Method m = c.getMethod("createWithConfiguration", Activity.class, Map.class);
                    advertiser = (Advertiser) m.invoke(null, activity, configuration);
                } catch(Exception e) {
                    log(e);
                }

                return advertiser;
            }
        });
    }

    private void registerDynamicAdvertisers() {
        // Several names share a class; the name only decides the key under which config entries
        // are read and the built advertiser is stored.
        registerDynamicAdvertiser("admobDisplay", AdvertiserAdmob.class);
        registerDynamicAdvertiser("admobVideo", AdvertiserAdmob.class);
        registerDynamicAdvertiser("admobDisplayNoFloor", AdvertiserAdmob.class);
        registerDynamicAdvertiser("admobVideoNoFloor", AdvertiserAdmob.class);
        registerDynamicAdvertiser("applovin", AdvertiserApplovin.class);
        registerDynamicAdvertiser("chartboost", AdvertiserChartboost.class);
        registerDynamicAdvertiser("tremor", AdvertiserTremor.class);
        registerDynamicAdvertiser("unityads", AdvertiserUnity.class);
        registerDynamicAdvertiser("amazon", AdvertiserAmazon.class);
        registerDynamicAdvertiser("facebookAds", AdvertiserFacebook.class);
        registerDynamicAdvertiser("mopub", AdvertiserMopub.class);
        registerDynamicAdvertiser("leadbolt", AdvertiserLeadbolt.class);
        registerDynamicAdvertiser("mobvistaDisplay", AdvertiserMobvista.Display.class);
        registerDynamicAdvertiser("mobvistaVideo", AdvertiserMobvista.Video.class);
        registerDynamicAdvertiser("inmobi", AdvertiserInmobi.class);
        registerDynamicAdvertiser("inmobiVideo", AdvertiserInmobi.class);
        registerDynamicAdvertiser("ironsource", AdvertiserIronsource.Display.class);
        registerDynamicAdvertiser("mobfox", AdvertiserMobfox.class);
        registerDynamicAdvertiser("smaatoDisplay", AdvertiserSmaatoDisplay.class);
        registerDynamicAdvertiser("smaatoVideo", AdvertiserSmaatoVideo.class);
    }

    private Advertiser createAdvertiser(String name, Map<String, String> configuration) {
        Advertiser advertiser = null;

        if (_DynamicAdvertisers.containsKey(name)) {
            // With a test advertiser set, config for every other network is skipped, so only the
            // tested network is built from mediation.
            if (_TestAdvertiser != null && !_TestAdvertiser.equals(name)) {
                log("Testing Advertiser: " + _TestAdvertiser + ". Ignoring: " + name);
            } else {
                try {
                    advertiser = _DynamicAdvertisers.get(name).create(_Activity, configuration);
                } catch(Exception e) {
                    log(e);
                }
            }
        }

        return advertiser;
    }

    private void createAdvertisers(JSONObject advertisers) {
        try {
            final Iterator<String> keys = advertisers.keys();

            while (keys.hasNext()) {
                final String advertiserName = keys.next();

                // Names already in _Advertisers are not rebuilt, so applying the cached and then
                // the fresh mediation keeps the advertisers from the first pass. Names missing
                // from the dynamic table come back null and are left out.
                if (!_Advertisers.containsKey(advertiserName)) {
                    try {
                        Map<String, String> configuration = toStringMap(advertisers.getJSONObject(advertiserName));
                        Advertiser advertiser = createAdvertiser(advertiserName, configuration);

                        if (advertiser != null) {
                            _Advertisers.put(advertiserName, advertiser);
                        }
                    } catch (Exception e) {
                        // A bad entry is logged and skipped without stopping the other networks.
                        log(e);
                    }
                }
            }
        } catch(Exception e) {
            log(e);
        }
    }

    private boolean applyMediation(String json) {
        boolean hasMediation = false;

        try {
            // Expected shape: an "order" array, or a country array "geo-<iso>" that replaces it
            // entirely; an optional "adslots" object mapping slot ids to network arrays; an
            // optional "disabled" array; an optional "config" object of per-network settings; and
            // an optional "test" name.
            JSONObject mediation = new JSONObject(json);

            // Read the mediation settings from the json, preferring a country specific order
            final String geoCountryName = "geo-" + getCountryIso();
            ArrayList<String> preferredOrder;
            final ArrayList<String> disabledNetworks = new ArrayList<>();
            final HashMap<String, ArrayList<String>> adSlots = new HashMap<>();

            // If neither key is present, getJSONArray throws, the method returns false, and
            // nothing is applied or cached.
            if (mediation.has(geoCountryName)) {
                preferredOrder = toStringArray(mediation.getJSONArray(geoCountryName));
            } else {
                preferredOrder = toStringArray(mediation.getJSONArray("order"));
            }

            if (mediation.has("adslots")) {
                final JSONObject adSlotsJSON = mediation.getJSONObject("adslots");
                final Iterator<String> keys = adSlotsJSON.keys();
                while (keys.hasNext()) {
                    final String key = keys.next();
                    adSlots.put(key, toStringArray(adSlotsJSON.getJSONArray(key)));
                }
            }

            if (mediation.has("disabled")) {
                disabledNetworks.addAll(toStringArray(mediation.getJSONArray("disabled")));
            }

            if (mediation.has("config")) {
                // Advertisers built here join _Advertisers at once, before the new order and slots
                // are committed below.
                createAdvertisers(mediation.getJSONObject("config"));
            }

            if (isLiveTestingEnabled() && mediation.has("test")) {
                // An empty test name clears any test advertiser through setTestAdvertiser.
                setTestAdvertiser(mediation.getString("test"));
            }

            // Success
            _PreferredOrder = preferredOrder;
            // Whole new collections are assigned rather than the old ones being edited, so showAd
            // sees either the previous mediation or the new one.
            _AdSlots = adSlots;
            _DisabledNetworks = disabledNetworks;
            hasMediation = true;
        } catch (Exception e) {
            log(e);
        }

        return hasMediation;
    }

    private void applyMediationAndCache(String data) {
        // Caching only after a successful parse means the stored copy always parsed the last time
        // it was applied.
        if (applyMediation(data)) {
            cacheMediationData(data);
        }
    }

    private void loadMediationData() {
        // Set here and cleared in onPostExecute, so at most one download runs at a time.
        if (_MediationDataIsLoading) {
            log("Mediation data is already loading.");
        } else {
            _MediationDataIsLoading = true;

            class Downloader extends AsyncTask<String, Integer, String> {
                @Override
                protected String doInBackground(String... arg0) {
                    String data = null;

                    try {
                        URL downloadUrl = new URL(_URL);
                        URLConnection connection = downloadUrl.openConnection();

                        // Define InputStreams to read from the URLConnection.
                        int total = connection.getContentLength();
                        // The content length is unknown (-1) when the server does not send it
                        int bufferSize = total > 0 ? total : 2048;
                        InputStream input = new BufferedInputStream(downloadUrl.openStream(), bufferSize);
                        ByteArrayOutputStream output = new ByteArrayOutputStream(bufferSize);

                        // Reads in 2048-byte chunks until the end of the stream; the finally block
                        // closes the input even when a read throws.
                        byte buffer[] = new byte[2048];
                        int count;

                        try {
                            while ((count = input.read(buffer)) != -1) {
                                output.write(buffer, 0, count);
                            }
                        } finally {
                            input.close();
                        }

                        output.flush();
                        output.close();

                        // Decodes the bytes with the platform default charset.
                        data = output.toString();
                    } catch (Exception e) {
                        // Any failure, including a URL not yet set by setMediationUrl, is logged
                        // and yields null.
                        log(e);
                    }

                    return data;
                }

                @Override
                protected void onPostExecute(String result) {
                    // onPostExecute runs on the UI thread, so the mediation fields are replaced
                    // there; a null result keeps the current mediation.
                    if (result != null) {
                        applyMediationAndCache(result);
                    }

                    // Cleared after both success and failure, so the next onStart can try again.
                    _MediationDataIsLoading = false;
                }
            }

            Downloader downloader = new Downloader();
            downloader.execute();
        }
    }

    // Advertiser Helpers
    private void registerAdvertiser(final String name, final AdvertiserFactory factory) {
        if (!_AdsDisabled) {
            // The disabled-network check runs on the timer thread against the mediation known at
            // that moment; mediation that arrives later does not remove an advertiser already
            // built.
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // Check if this network is disabled.
                    if (!_DisabledNetworks.contains(name)) {
                        _Activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Creation happens on the UI thread, and a name already present,
                                // for example from mediation config, is not replaced.
                                if (!_Advertisers.containsKey(name)) {
                                    _Advertisers.put(name, factory.create());
                                }
                            }
                        });
                    }
                }
            };

            // Each registration gets its own Timer, scheduled for a single run.
            Timer timer = new Timer();
            timer.schedule(task, _InitializationDelay + 1);

            _InitializationDelay += _InitializationDelayIncrement;
        }
    }

    private interface DynamicAdvertiserFactory {
        /**
         * Created per name by registerDynamicAdvertiser and called by createAdvertiser with one
         * network's config map.
         */
        Advertiser create(Activity activity, Map<String, String> configuration);
    }

    private interface AdvertiserFactory {
        /**
         * Wraps a constructor call whose arguments were captured by an initialize method.
         */
        Advertiser create();
    }

    /**
     * Positions passed to showBannerAd. Any value other than top is laid out at the bottom, and
     * _BannerLocation defaults to 0, which is the top.
     */
    private static final int BANNER_AD_LOCATION_TOP = 0;
    private static final int BANNER_AD_LOCATION_BOTTOM = 1;
    private int _BannerLocation;

    /**
     * Kinds for getBannerAdBounds; only the constant kind is handled specially, and every other
     * value reads the live position.
     */
    private static final int BANNER_AD_BOUNDS_TYPE_CONSTANT = 0;
    private static final int BANNER_AD_BOUNDS_TYPE_ANIMATED = 1;
    private static final int BANNER_AD_BOUNDS_TYPE_CLIPPED_TO_SCREEN = 2;


    // Public Interfaces
    public interface Listener {
        /**
         * Called from adComplete after the running flag and the cooldown timestamp have been set.
         */
        void adComplete();
    }

    /**
     * Minimum gap between adComplete and the next showAd. _LastAdCompleteTime is static, so the
     * gap is shared by every instance in the process.
     */
    private static final long AD_SHOW_TIMEOUT_MS = 1000;
    private static long _LastAdCompleteTime = 0;
}
