/*
 * Loads Audience Network rewarded videos, one RewardedVideoAd per reload(). A single rewarded flag
 * records whether the shown video ran to its end. showAd() takes the stored ad out, resets the
 * flag, shows the ad and reloads; the closing callback of the shown ad then reports the flag.
 */
package com.lanbeto.ads.mediation;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;
import com.lanbeto.ads.MitavioRewardedAd;

/**
 * A rewarded video unit of Audience Network. A shown ad completes with true only when the video
 * was watched to its end.
 */
public class FacebookRewardedAd extends MitavioRewardedAd {
    private RewardedVideoAd rewardedVideoAd;
    /**
     * Reset in showAd and set by the completion callback, so it describes only the latest show.
     */
    private boolean rewarded;

    public FacebookRewardedAd(Context context, String adUnit, float ecpm) {
        super(context, adUnit, ecpm);
    }

    @Override
    public boolean isAdValid() {
        return rewardedVideoAd != null && rewardedVideoAd.isAdLoaded() && !rewardedVideoAd.isAdInvalidated();
    }

    @Override
    public void reload() {
        isAdRequestCompleted = false;
        final RewardedVideoAd ad = new RewardedVideoAd(context, adUnit);
        rewardedVideoAd = ad;
        ad.loadAd(ad.buildLoadAdConfig().withAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoCompleted() {
                rewarded = true;
            }

            @Override
            public void onRewardedVideoClosed() {
                // The closed video is destroyed; the field already holds its replacement.
                ad.destroy();
                onAdCompleted(rewarded);
            }

            @Override
            public void onError(Ad failed, AdError adError) {
                // After showAd the field holds the replacement, so an error of the shown video
                // reports a failed show instead of a failed load.
                if (failed == rewardedVideoAd) onAdFailed(adError.getErrorMessage());
                else onAdCompleted(false);
            }

            @Override
            public void onAdLoaded(Ad loaded) {
                // Qualified because the listener's own onAdLoaded(Ad) hides MitavioAd's method.
                FacebookRewardedAd.this.onAdLoaded();
            }

            @Override
            public void onAdClicked(Ad clicked) {
            }

            @Override
            public void onLoggingImpression(Ad shown) {
            }
        }).build());
    }

    @Override
    protected void showAd() {
        RewardedVideoAd ad = rewardedVideoAd;
        rewardedVideoAd = null;
        rewarded = false;
        // Without an ad, or when the SDK refuses to show it, the show completes with false at
        // once.
        if (ad == null || !ad.show()) {
            onAdCompleted(false);
        }
        reload();
    }
}
