/*
 * Shows Tapsell Plus interstitial and rewarded ads for named placements, gated by remote
 * configuration and by a per-zone minimum interval. A show call looks up the placement name in
 * remote config to get a zone ID. It checks that zone against a disabled list and the device time
 * zone against an allowed set, then requests the ad. While the request runs it shows a shared
 * loader and races the SDK response against a timeout. Results go back through the optional
 * AdCompletion callback as a PlacementDisplayStatus, with analytics events for request, response
 * and impression. Interstitial close times are stored per zone in Storage and read back by the
 * frequency check.
 */
package com.mitavio.ads;

import android.app.Activity;
import android.util.Log;

import com.lanbeto.ads.display.AdCompletion;
import com.lanbeto.ads.error.PlacementDisplayStatus;
import com.google.gson.Gson;
import com.mitavio.ads.model.TapSellConfig;
import com.mitavio.ads.model.TapSellDisabledPlacement;
import com.mitavio.analytics.TapSellAnalytics;
import com.mitavio.widget.MitavioLoader;

import de.blinkt.openvpn.Configuration;
import de.blinkt.openvpn.Storage;

import ir.tapsell.plus.AdRequestCallback;
import ir.tapsell.plus.AdShowListener;
import ir.tapsell.plus.TapsellPlus;
import ir.tapsell.plus.TapsellPlusInitListener;
import ir.tapsell.plus.model.AdNetworkError;
import ir.tapsell.plus.model.AdNetworks;
import ir.tapsell.plus.model.TapsellPlusAdModel;
import ir.tapsell.plus.model.TapsellPlusErrorModel;

import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class TapSellAds {

    private static TapSellAds instance;

    /**
     * Lazily created on first call and reused afterwards, so the loader field lives as long as the
     * instance.
     */
    public static TapSellAds getInstance() {
        if (instance == null) instance = new TapSellAds();
        return instance;
    }

    /**
     * Application key passed to TapsellPlus.initialize by initTapSellAds.
     */
    static String TAP_SELL_KEY = "YOUR_TAPSELL_KEY";
    static String DEBUG_TAP_SELL_KEY = "YOUR_DEBUG_TAPSELL_KEY";


    /**
     * A placement name given to the show methods is used as a remote-config key, and its value is
     * the Tapsell zone ID that is actually requested.
     */
    public static final String PLACEMENT_INTERSTITIAL_BANNER_LAUNCH_RESUME = "tapsel_placement_intl_bnr_launch_resume";
    public static final String PLACEMENT_INTERSTITIAL_BANNER_RESUME = "tapsel_placement_intl_bnr_resume";
    public static final String PLACEMENT_INTERSTITIAL_BANNER_REWARD_START = "tapsel_placement_intl_bnr_reward_start";

    public static final String PLACEMENT_INTERSTITIAL_BANNER_CONNECT = "tapsel_placement_intl_bnr_connect";
    public static final String PLACEMENT_REWARD_EXTEND = "tapsel_placement_reward_extend";

    /**
     * Static attempt counter shared by every retry; only retrySdkInit increments it, so it counts
     * across the whole process.
     */
    static AtomicInteger initRetry = new AtomicInteger(0);

    /**
     * Starts SDK initialisation; success needs no action here, while each failure logs an
     * analytics event with the current retry count and re-enters this method through retrySdkInit.
     */
    public void initTapSellAds(Activity activity) {

        TapsellPlus.initialize(activity, TAP_SELL_KEY, new TapsellPlusInitListener() {
            @Override
            public void onInitializeSuccess(AdNetworks adNetworks) {
            }

            @Override
            public void onInitializeFailed(AdNetworks adNetworks, AdNetworkError adNetworkError) {
                // Logging is wrapped so that an analytics failure cannot stop the retry below.
                try {
                    TapSellAnalytics.getInstance().logEvent("tap_sell_init_fail",
                            "retry count = " + initRetry.get() + ", " + adNetworkError.getErrorMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                retrySdkInit(activity);
            }
        });
    }

    private void retrySdkInit(Activity activity) {
        // The counter is read before incrementing: values 0 through 10 allow a retry, so up to 11
        // retries follow the first attempt, and the failure that reads 11 stops.
        if (initRetry.getAndIncrement() > 10) {
            System.out.println("tap_sell sdk init max try reached");
            return;
        }

        // Anything thrown while re-initialising is printed instead of propagating out of the SDK's
        // failure callback.
        try {
            initTapSellAds(activity);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Both rules come from remote-config JSON parsed with Gson on each call: a match in the
     * disabled set returns false, otherwise the result depends only on the device's default time
     * zone ID being in the allowed set.
     */
    public boolean isEnabled(String adZone) {
        Gson gson = new Gson();
        TapSellDisabledPlacement tapSellDisabledPlacement = gson.fromJson(Configuration.getRemoteConfig().getString("tapsell_disabled_placements"), TapSellDisabledPlacement.class);
        if (tapSellDisabledPlacement.getDisabledPlacements().contains(adZone)) {
            System.out.println("tap sell: is a disabled placement = " + adZone);
            return false;
        }
        TapSellConfig tapSellConfig = gson.fromJson(Configuration.getRemoteConfig().getString("enable_tapsell_ads_zone"), TapSellConfig.class);
        // Example: with timezones {"Asia/Tehran"} and a device default of "Asia/Tehran" this
        // returns true; any other ID returns false.
        return tapSellConfig.getTimezones().contains(TimeZone.getDefault().getID());
    }

    /**
     * Checks run in order: enablement, then frequency, then the request; each failed check reports
     * its status through the callback, when one is given, and returns without logging a request.
     */
    public void showInterstitialAd(Activity activity, final String placementName, AdCompletion onAdComplete, long minIntervalSeconds, long adLoadTimeout) {
        String zoneID = Configuration.getRemoteConfig().getString(placementName);

        // The resolved zone ID, not the placement name, is what isEnabled compares with the
        // disabled list.
        if (!isEnabled(zoneID)) {
            Log.i("tap_sell", "library is not enabled");
            if (onAdComplete != null)
                onAdComplete.onAdCompletion(false, PlacementDisplayStatus.BANNED_AD_PLACEMENT);
            return;
        }

        if (!isFrequencyPassed(zoneID, minIntervalSeconds)) {
            Log.i("tap_sell", "ad too frequent ad = " + zoneID);
            if (onAdComplete != null)
                onAdComplete.onAdCompletion(false, PlacementDisplayStatus.AD_TOO_FREQUENT);
            return;
        }

        // The request is asynchronous, so the request event is logged right after it starts,
        // before any response.
        requestInterstitialAd(activity, zoneID, onAdComplete, adLoadTimeout, placementName);
        TapSellAnalytics.getInstance().logEvent("tap_sell_ad_request", placementName, zoneID, null);
    }

    /**
     * Unlike interstitials, rewarded ads skip the frequency check and only need the zone to be
     * enabled.
     */
    public void showRewardedAd(Activity activity, String placementName, AdCompletion onAdComplete, long adLoadTimeout) {
        String zoneID = Configuration.getRemoteConfig().getString(placementName);

        if (!isEnabled(zoneID)) {
            System.out.println("tap sell is not enabled");
            if (onAdComplete != null)
                onAdComplete.onAdCompletion(false, PlacementDisplayStatus.BANNED_AD_PLACEMENT);
            return;
        }

        requestRewardedAd(activity, zoneID, onAdComplete, adLoadTimeout, placementName);
        TapSellAnalytics.getInstance().logEvent("tap_sell_ad_request", placementName, zoneID, null);
    }

    /**
     * ad loading functions
     **/

    private void requestInterstitialAd(Activity activity, String zoneID, AdCompletion onAdComplete, long timeoutSeconds, String placementName) {
        // The Timer is created even without a callback so the response and error paths can always
        // cancel it.
        Timer loaderTimer = new Timer();
        // Set by the timeout or the response, whichever comes first; the other then does nothing.
        AtomicBoolean answered = new AtomicBoolean(false);
        // Without a callback no loader is shown and no timeout is armed, but a loaded ad is still
        // displayed.
        if (onAdComplete != null) {
            showLoader();
            // The delay is in milliseconds, so a timeout of 8 seconds becomes 8000.
            loaderTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (answered.getAndSet(true)) return;
                    hideLoader();
                    System.out.println("tap: loader timeout");
                    onAdComplete.onAdCompletion(false, PlacementDisplayStatus.NO_AD_AVAILABLE);
                    TapSellAnalytics.getInstance().logEvent("tap_sell_ad_response", placementName, zoneID, "response time out");
                }
            }, timeoutSeconds * 1000);
        }


        TapsellPlus.requestInterstitialAd(activity, zoneID, new AdRequestCallback() {
            @Override
            public void response(TapsellPlusAdModel adModel) {
                super.response(adModel);
                if (answered.getAndSet(true)) return;
                // Cancelling drops the pending timeout task and ends the Timer's background
                // thread.
                loaderTimer.cancel();
                hideLoader();

                // The response ID identifies the loaded ad and is the handle the show call needs.
                String mResponseId = adModel.getResponseId();
                showTapSellInterstitialAd(activity, zoneID, mResponseId, onAdComplete, placementName);

                TapSellAnalytics.getInstance().logEvent("tap_sell_ad_response", placementName, zoneID, "response success");
            }

            @Override
            public void error(String message) {
                if (answered.getAndSet(true)) return;
                loaderTimer.cancel();
                hideLoader();
                // Load failures and timeouts both report NO_AD_AVAILABLE; only the analytics
                // message tells them apart.
                if (onAdComplete != null) onAdComplete.onAdCompletion(false, PlacementDisplayStatus.NO_AD_AVAILABLE);
                TapSellAnalytics.getInstance().logEvent("tap_sell_ad_response", placementName, zoneID, message);
            }
        });
    }

    /**
     * Follows the same load-and-timeout race as requestInterstitialAd but loads a rewarded video
     * and hands off to showTapSellRewardedAd.
     */
    private void requestRewardedAd(Activity activity, String zoneID, AdCompletion onAdComplete, long timeoutSeconds, String placementName) {
        Timer loaderTimer = new Timer();
        // Set by the timeout or the response, whichever comes first; the other then does nothing.
        AtomicBoolean answered = new AtomicBoolean(false);
        if (onAdComplete != null) {
            showLoader();
            loaderTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (answered.getAndSet(true)) return;
                    hideLoader();
                    System.out.println("tap: loader timeout");
                    onAdComplete.onAdCompletion(false, PlacementDisplayStatus.NO_AD_AVAILABLE);
                    TapSellAnalytics.getInstance().logEvent("tap_sell_ad_response", placementName, zoneID, "response time out");
                }
            }, timeoutSeconds * 1000);
        }


        TapsellPlus.requestRewardedVideoAd(activity, zoneID, new AdRequestCallback() {
            @Override
            public void response(TapsellPlusAdModel adModel) {
                super.response(adModel);
                if (answered.getAndSet(true)) return;
                // The timer is cancelled before the ad is shown, so the timeout cannot report
                // NO_AD_AVAILABLE for a loaded ad, and an ad loaded after the timeout is not
                // shown. hideLoader does nothing if no loader was ever created.
                loaderTimer.cancel();
                hideLoader();

                String mResponseId = adModel.getResponseId();
                showTapSellRewardedAd(activity, zoneID, mResponseId, onAdComplete, placementName);

                TapSellAnalytics.getInstance().logEvent("tap_sell_ad_response", placementName, zoneID, "response success");
            }

            @Override
            public void error(String message) {
                if (answered.getAndSet(true)) return;
                loaderTimer.cancel();
                hideLoader();
                if (onAdComplete != null) onAdComplete.onAdCompletion(false, PlacementDisplayStatus.NO_AD_AVAILABLE);
                TapSellAnalytics.getInstance().logEvent("tap_sell_ad_response", placementName, zoneID, message);
            }
        });
    }

    /**
     * One loader per instance, created on first use and reused by every request.
     */
    MitavioLoader loader;

    private void hideLoader() {
        // Safe to call before any loader exists, as happens when a request had no callback.
        if (loader != null) loader.hideLoading();
    }

    private void showLoader() {
        if (loader == null) loader = new MitavioLoader();
        loader.showLoading("Loading..");
    }

    /**
     * For interstitials, success is reported only when the ad is closed, not when it opens.
     */
    private void showTapSellInterstitialAd(Activity activity, String zoneID, String mResponseId, AdCompletion onAdComplete, String placementName) {
        TapsellPlus.showInterstitialAd(activity, mResponseId, new AdShowListener() {
            @Override
            public void onOpened(TapsellPlusAdModel tapsellPlusAdModel) {
                super.onOpened(tapsellPlusAdModel);
            }

            @Override
            public void onClosed(TapsellPlusAdModel tapsellPlusAdModel) {
                super.onClosed(tapsellPlusAdModel);
                // The shown time is recorded before the callback, so a new request made from
                // inside the callback already sees this zone as recently shown.
                setAdShownTime(zoneID);
                if (onAdComplete != null) {
                    onAdComplete.onAdCompletion(true, PlacementDisplayStatus.IMPRESSION_REGISTERED);
                }

                TapSellAnalytics.getInstance().logEvent("tap_sell_ad_impression", placementName, zoneID, null);
            }

            @Override
            public void onError(TapsellPlusErrorModel error) {
                super.onError(error);
                if (onAdComplete != null)
                    onAdComplete.onAdCompletion(false, PlacementDisplayStatus.NO_AD_AVAILABLE);
                System.out.println("TAP_SDK ad on error" + error.getErrorMessage());
                // Display errors are logged under the impression event name, with the SDK message
                // as the detail.
                TapSellAnalytics.getInstance().logEvent("tap_sell_ad_impression", placementName, zoneID, error.getErrorMessage());
            }
        });
    }

    private void showTapSellRewardedAd(Activity activity, String zoneID, String mResponseId, AdCompletion onAdComplete, String placementName) {
        // Success is reported from onRewarded, and closing without a reward reports
        // USER_CANCELLED. Rewarded ads do not record a shown time.
        TapsellPlus.showRewardedVideoAd(activity, mResponseId, new AdShowListener() {
            // Per-listener flag set in onRewarded and read in onClosed so a rewarded close does
            // not also report USER_CANCELLED.
            boolean rewarded;

            @Override
            public void onOpened(TapsellPlusAdModel tapsellPlusAdModel) {
                super.onOpened(tapsellPlusAdModel);
            }

            @Override
            public void onClosed(TapsellPlusAdModel tapsellPlusAdModel) {
                super.onClosed(tapsellPlusAdModel);
                if (!rewarded && onAdComplete != null)
                    onAdComplete.onAdCompletion(false, PlacementDisplayStatus.USER_CANCELLED);
            }

            @Override
            public void onError(TapsellPlusErrorModel error) {
                super.onError(error);
                if (onAdComplete != null)
                    onAdComplete.onAdCompletion(false, PlacementDisplayStatus.NO_AD_AVAILABLE);
                System.out.println("TAP_SDK ad on error" + error.getErrorMessage());
                // Unlike the interstitial path, display errors here are logged under the response
                // event name.
                TapSellAnalytics.getInstance().logEvent("tap_sell_ad_response", placementName, zoneID, error.getErrorMessage());
            }

            @Override
            public void onRewarded(TapsellPlusAdModel tapsellPlusAdModel) {
                super.onRewarded(tapsellPlusAdModel);
                // Set before the callback runs so a close that follows is already treated as
                // rewarded.
                rewarded = true;
                if (onAdComplete != null) {
                    onAdComplete.onAdCompletion(true, PlacementDisplayStatus.IMPRESSION_REGISTERED);
                }
                TapSellAnalytics.getInstance().logEvent("tap_sell_ad_impression", placementName, zoneID, "");
            }


        });
    }

    private void setAdShownTime(String zoneId) {
        // Stored as the epoch-millisecond string under "tapsel_" plus the zone ID, the key
        // getLastAdShown reads.
        Storage.getInstance().writeKeysToFile("tapsel_" + zoneId, "" + System.currentTimeMillis());
    }

    private long getLastAdShown(String zoneId) {
        // Any failure to read or parse falls through to 0, which makes the zone look as if it was
        // never shown.
        try {
            return Long.parseLong(Storage.getInstance().readKeyFromFile("tapsel_" + zoneId));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    // compares the seconds since the zone's last shown ad with the minimum interval
    private boolean isFrequencyPassed(String zoneId, long minIntervalSeconds) {
        // Example: last shown at 1,000,000 ms and now 1,065,500 ms gives 65 seconds, since integer
        // division drops the remainder; with no record the elapsed time counts from the epoch and
        // always passes.
        long secondsSinceLastAd = (System.currentTimeMillis() - getLastAdShown(zoneId)) / 1000;
        System.out.println("tap minutes elapsed = " + secondsSinceLastAd + " for " + zoneId);
        // The comparison is strict, so exactly minIntervalSeconds elapsed is still too frequent.
        return secondsSinceLastAd > minIntervalSeconds;
    }

}
