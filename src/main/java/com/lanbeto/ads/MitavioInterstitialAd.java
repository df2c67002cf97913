/*
 * Loads Audience Network interstitials, with a new InterstitialAd object and a listener of its own
 * for each reload(). show() takes the stored ad out of the field, shows it and reloads at once.
 * From then on the field points to the next ad, while the shown one still reports through its own
 * listener, which is how onError tells a show error from a load error.
 */
package com.lanbeto.ads;

import android.app.Activity;
import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

/**
 * An interstitial unit of Audience Network. A shown ad completes when it is dismissed.
 */
public class MitavioInterstitialAd extends MitavioAd {
    private InterstitialAd interstitialAd;

    public MitavioInterstitialAd(Context context, String adUnit, float ecpm) {
        super(context, adUnit, ecpm, AdTypes.INTERSTITIAL);
    }

    @Override
    public boolean isAdValid() {
        return interstitialAd != null && interstitialAd.isAdLoaded() && !interstitialAd.isAdInvalidated();
    }

    @Override
    public void reload() {
        isAdRequestCompleted = false;
        // A fresh object every time; the earlier ad is no longer referenced by the field, which
        // the onError check relies on.
        final InterstitialAd ad = new InterstitialAd(context, adUnit);
        interstitialAd = ad;
        ad.loadAd(ad.buildLoadAdConfig().withAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad shown) {
            }

            @Override
            public void onInterstitialDismissed(Ad shown) {
                // The dismissed ad is destroyed here, since the field no longer holds it.
                shown.destroy();
                onAdCompleted(true);
            }

            @Override
            public void onError(Ad failed, AdError adError) {
                // An error of the ad being shown ends that show; otherwise the load failed.
                if (failed == interstitialAd) onAdFailed(adError.getErrorMessage());
                else onAdCompleted(false);
            }

            @Override
            public void onAdLoaded(Ad loaded) {
                // Qualified because this listener has its own onAdLoaded(Ad), which hides the
                // no-argument method of MitavioAd.
                MitavioInterstitialAd.this.onAdLoaded();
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
    public void show(Activity activity, AdCompletionHandler adCompletionHandler) {
        setAdCompletionHandler(adCompletionHandler);
        InterstitialAd ad = interstitialAd;
        interstitialAd = null;
        // When the SDK cannot show the ad, show() returns false and the handler gets false at once
        // instead of waiting for a dismissal.
        if (ad == null || !ad.show()) {
            onAdCompleted(false);
        }
        // Reloads whether or not the show started.
        reload();
    }
}
