/*
 * Loads an AdMob app-open ad into one held field and shows it full screen. reload() clears the
 * request flag and asks AdMob for an ad; the load callback stores the ad and reports to MitavioAd.
 * show() takes the held ad out, reports the end of the show through onAdCompleted, and starts the
 * next load at once.
 */
package com.lanbeto.ads;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

/**
 * An app-open unit of AdMob. A shown ad completes when it is dismissed.
 */
public class AppOpenAd extends MitavioAd {
    private com.google.android.gms.ads.appopen.AppOpenAd appOpenAd;

    public AppOpenAd(Context context, String adUnit, float ecpm) {
        super(context, adUnit, ecpm, AdTypes.APP_OPEN_INTERSTITIAL);
    }

    @Override
    public boolean isAdValid() {
        return appOpenAd != null;
    }

    @Override
    public void reload() {
        isAdRequestCompleted = false;
        // Each call sends a new AdRequest; a failed load leaves the field as it was, so an ad
        // still held stays valid.
        com.google.android.gms.ads.appopen.AppOpenAd.load(context, adUnit, new AdRequest.Builder().build(),
                new com.google.android.gms.ads.appopen.AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(com.google.android.gms.ads.appopen.AppOpenAd ad) {
                        appOpenAd = ad;
                        // Qualified because the anonymous callback declares its own
                        // onAdLoaded(ad), which hides MitavioAd's no-argument method from an
                        // unqualified call.
                        AppOpenAd.this.onAdLoaded();
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        onAdFailed(loadAdError.getMessage());
                    }
                });
    }

    @Override
    public void show(Activity activity, AdCompletionHandler adCompletionHandler) {
        setAdCompletionHandler(adCompletionHandler);
        com.google.android.gms.ads.appopen.AppOpenAd ad = appOpenAd;
        // Cleared before showing, so isAdValid turns false at once and the same ad cannot be
        // handed out twice.
        appOpenAd = null;
        // The callback is set before show(activity), so a dismissal or a show failure always finds
        // it; dismissal reports true, a failed show false.
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                onAdCompleted(true);
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                onAdCompleted(false);
            }
        });
        ad.show(activity);
        // The next load starts right away; the shown ad is now held only by the local variable and
        // its callback.
        reload();
    }
}
