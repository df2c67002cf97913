/*
 * Loads one Audience Network AdView at a time and hands it to a BannerView. reload() creates the
 * view with a listener whose load and error callbacks act only while that view is still the
 * field's current one. show(BannerView, ...) moves the loaded view into the container, clears the
 * field and loads the next view.
 */
package com.lanbeto.ads.banner;

import android.app.Activity;
import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.lanbeto.ads.AdCompletionHandler;
import com.lanbeto.ads.AdTypes;
import com.lanbeto.ads.MitavioAd;

/**
 * A banner unit of Audience Network for placements of one size. A shown banner completes at its
 * impression; the unit then loads the next banner.
 */
public class MitavioBannerAd extends MitavioAd {
    private final String size;
    private AdView adView;
    private boolean loaded;

    public MitavioBannerAd(Context context, String adUnit, float ecpm, String size) {
        super(context, adUnit, ecpm, AdTypes.BANNER);
        this.size = size;
    }

    /**
     * The placement size it serves, or null for any.
     */
    public String getSize() {
        return size;
    }

    @Override
    public boolean isAdValid() {
        return adView != null && loaded && !adView.isAdInvalidated();
    }

    @Override
    public void reload() {
        isAdRequestCompleted = false;
        loaded = false;
        // The request always uses the 50-dp-high size, whatever the size field holds.
        final AdView view = new AdView(context, adUnit, AdSize.BANNER_HEIGHT_50);
        adView = view;
        // The SDK's own refresh is off, so a new banner appears only when show() puts one in a
        // container.
        view.disableAutoRefresh();
        view.loadAd(view.buildLoadAdConfig().withAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                if (ad == adView) onAdFailed(adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                if (ad != adView) return;
                loaded = true;
                MitavioBannerAd.this.onAdLoaded();
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            // Not filtered by adView: the impression of a view already placed in a container still
            // arrives here and completes that show with true.
            @Override
            public void onLoggingImpression(Ad ad) {
                onAdCompleted(true);
            }
        }).build());
    }

    public boolean show(BannerView container, AdCompletionHandler adCompletionHandler) {
        // Returns false without calling the handler, so the caller learns of the miss only from
        // the return value.
        if (!isAdValid()) return false;
        setAdCompletionHandler(adCompletionHandler);
        container.showAdView(adView);
        // Cleared so the view now owned by the container is not handed out again; reload() then
        // replaces it.
        adView = null;
        reload();
        return true;
    }

    /**
     * Banners show only inside a BannerView.
     */
    @Override
    public void show(Activity activity, AdCompletionHandler adCompletionHandler) {
        adCompletionHandler.adCompleted(false);
    }
}
