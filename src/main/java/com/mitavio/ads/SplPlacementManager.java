/*
 * Builds ad placement objects for the display manager and decides whether ads are active.
 * isAdActive checks premium status through a lazily created Authenticator, then the disable flag.
 * onAdReady reads a fill threshold and a timeout from remote config. isAdReady then polls the
 * interstitial fill percentage once a second on new threads and shows a loader on the UI thread
 * while waiting. It calls listener.ready on the UI thread when it finishes.
 */
package com.mitavio.ads;

import android.app.Activity;
import android.util.Log;

import com.lanbeto.ads.AdTypes;
import com.lanbeto.ads.display.AdCompletion;
import com.lanbeto.ads.display.AppOpenInterstitialPlacement;
import com.lanbeto.ads.display.AppOpenInterstitialPlacementBuilder;
import com.lanbeto.ads.display.DisplayManager;
import com.lanbeto.ads.display.InterstitialPlacement;
import com.lanbeto.ads.display.InterstitialPlacementBuilder;
import com.lanbeto.ads.display.NativeAdListener;
import com.lanbeto.ads.display.NativePlacement;
import com.lanbeto.ads.display.NativePlacementBuilder;
import com.lanbeto.ads.display.RewardedPlacement;
import com.lanbeto.ads.display.RewardedPlacementBuilder;
import com.mitavio.authmonitor.Authenticator;
import com.mitavio.helper.Utils;
import com.mitavio.widget.MitavioLoader;

import de.blinkt.openvpn.Configuration;
import de.blinkt.openvpn.Storage;

public class SplPlacementManager {
    public static final String AD_GROUP_WELCOME_AD = "WELCOME_AD_GROUP";

    /**
     * Set through disableAd. It has no effect for premium users, who never get ads.
     */
    private boolean isAdDisabled = false;
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static SplPlacementManager instance = new SplPlacementManager();
    private Authenticator authenticator;
    /**
     * Shared across polling steps; non-null means a loader was created and not yet hidden.
     */
    MitavioLoader loader;
    public static SplPlacementManager getInstance() {
        return instance;
    }

    public void disableAd(boolean disableAds){
        this.isAdDisabled = disableAds;
    }

    /**
     * Premium users get false no matter what the disable flag holds.
     */
    public boolean isAdActive() {
        if (!getAuthenticator().isPremiumUser()) {
            return !isAdDisabled;
        } else {
            Log.w("AdLoading","  premium user ");
            return false;
        }
    }

    /**
     * True when the display manager reports any valid interstitial, meaning a percentage above 0.
     */
    public boolean doesLanbetoHasFill() {
        return DisplayManager.getInstance().getValidAdsPercentage(AdTypes.INTERSTITIAL) > 0;
    }

    /**
     * Created on first use with Configuration's current context.
     */
    private Authenticator getAuthenticator(){
        if (authenticator == null) {
            authenticator = new Authenticator(Storage.getInstance(), Configuration.getCurrentContext());
        }
        return authenticator;
    }

    /**
     * The placement group defaults to the placement name.
     */
    public RewardedPlacement getRewardPlacement(String placementName, AdCompletion adCompletion, long loaderTimeOutInSeconds){
        return getRewardPlacement(placementName, placementName, adCompletion, loaderTimeOutInSeconds);
    }

    public RewardedPlacement getRewardPlacement(String placementName, String placementGroup, AdCompletion adCompletion, long loaderTimeOutInSeconds){
        // Rewarded placements always get priority 100.
        return new RewardedPlacementBuilder()
                .name(placementName)
                .placementGroup(placementGroup)
                .priority(100)
                .loaderTimeOutInSeconds(loaderTimeOutInSeconds)
                .onAdCompletion(adCompletion)
                .build();
    }

    public InterstitialPlacement getInterstitialPlacement(String placementName, long frequencyCapInSeconds){
        return getInterstitialPlacement(placementName, placementName, frequencyCapInSeconds);
    }

    public InterstitialPlacement getInterstitialPlacement(String placementName, String placementGroupName, long frequencyCapInSeconds) {
        // Passes no completion listener and a loader timeout of 0, and does not wait for the ad to
        // load.
        return getInterstitialPlacement(placementName, placementGroupName, null, 0,false, frequencyCapInSeconds);
    }

    public NativePlacement getNativePlacement(String placementName, Activity activity, int refreshRateInSeconds, NativeAdListener adListener) {
        return new NativePlacementBuilder().name(placementName)
                .toBeShownOnActivity(activity)
                .refreshRateInSeconds(refreshRateInSeconds)
                .adListener(adListener)
                .build();
    }
    /**
     * Both remote values are truncated to int, and each loader second becomes one poll.
     */
    public  void onAdReady(final onAdReady listener) {
        int configuredPercentage = (int) Configuration.getRemoteConfig().getLong("ad_request_completed_percentage");
        int loaderTime = (int) Configuration.getRemoteConfig().getLong("ad_loader_timeout");
        isAdReady(configuredPercentage,loaderTime,listener );
    }
    // Polls once a second until enough ads are loaded or the loader time runs out
    private  void isAdReady(final int configuredPercentage, final int remainingSeconds, final onAdReady listener) {
        final int currentPercentage = DisplayManager.getInstance().getValidAdsPercentage(AdTypes.INTERSTITIAL);
        // For example, with a threshold of 50 and 3 seconds, a fill of 50 keeps waiting while 51
        // finishes at once. Otherwise the third poll reaches 0 and finishes after about 3 seconds.
        if (remainingSeconds <= 0 || configuredPercentage < currentPercentage) {
            if (loader != null) {
                loader.hideLoading();
                loader = null;
            }
            Log.w("AdLoading","loading completed");
            Utils.runOnUi(()->listener.ready());
        } else {
            if (loader == null) {
                loader = new MitavioLoader();
                // The null check inside the runnable skips showing when a finishing poll has
                // already hidden and cleared the loader before this runs.
                Utils.runOnUi(() ->{
                if (loader != null){
                    loader.showLoading(Configuration.getRemoteConfig().getString("ad_loader_text"));

                }
                });
            }
            Log.w("AdLoading","loading... " + remainingSeconds +" "+ configuredPercentage +" "+ currentPercentage);

             // The count is decremented before scheduling, so each step moves one second closer to
             // 0.
             isAdReadyPostCall(configuredPercentage,remainingSeconds-1,listener);
        }

    }

    /**
     * Each step sleeps on a new thread, so polls after the first run off the caller's thread. An
     * interrupt ends polling by passing 0 seconds.
     */
    private void isAdReadyPostCall(int configuredPercentage, int remainingSeconds, onAdReady listener) {
        new Thread(() -> {
            try {
                Thread.sleep(1000);
                isAdReady(configuredPercentage,remainingSeconds,listener);
            }catch (InterruptedException e){
                isAdReady(configuredPercentage,0,listener);
            }
        }).start();
    }

    /**
     * Builds the general interstitial placement with priority 100; the shorter overloads fill in
     * its options.
     */
    public InterstitialPlacement getInterstitialPlacement(String placementName, String placementGroupName, AdCompletion adCompletionListener, long loaderTimeOutInSeconds, boolean waitTillAdLoads, long frequencyCapInSeconds) {
        return new InterstitialPlacementBuilder()
                .name(placementName)
                .placementGroup(placementGroupName)
                .frequencyCapInSeconds(frequencyCapInSeconds)
                .showLoaderTillAdIsReady(waitTillAdLoads)
                .loaderTimeOutInSeconds(loaderTimeOutInSeconds)
                .onAdCompletion(adCompletionListener)
                .priority(100)
                .build();
    }

    /**
     * App-open placements never show a loader while the ad loads.
     */
    public AppOpenInterstitialPlacement getAppOpenInterstitial(String placementName, String groupName, long frequencyCap) {
        return new AppOpenInterstitialPlacementBuilder().name(placementName)
                .placementGroup(groupName)
                .frequencyCapInSeconds(frequencyCap)
                .showLoaderTillAdIsReady(false).build();
    }
}
