/*
 * Loads AdMob native ads into the inherited nativeAd field through a new AdLoader per reload(). A
 * loaded ad replaces the field and reports to MitavioAd. A failure only ends the request, so an ad
 * already held stays valid.
 */
package com.lanbeto.ads.mediation;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.lanbeto.ads.MitavioNativeAd;

/**
 * A native unit of AdMob. DisplayManager hands its ad to a native placement's listener.
 */
public class AdmobNativeAd extends MitavioNativeAd {

    public AdmobNativeAd(Context context, String adUnit, float ecpm) {
        super(context, adUnit, ecpm);
    }

    @Override
    public Object getNativeAd() {
        // Returned as Object; DisplayManager casts it to the AdMob NativeAd.
        return nativeAd;
    }

    @Override
    public boolean isAdValid() {
        return nativeAd != null;
    }

    @Override
    public void reload() {
        isAdRequestCompleted = false;
        new AdLoader.Builder(context, adUnit)
                .forNativeAd(ad -> {
                    nativeAd = ad;
                    // A lambda has no methods of its own, so this reaches MitavioAd's onAdLoaded
                    // without qualification.
                    onAdLoaded();
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        onAdFailed(loadAdError.getMessage());
                    }
                })
                .build()
                .loadAd(new AdRequest.Builder().build());
    }

    @Override
    protected void showAd() {
        // Completes at once: true when an ad is held, false otherwise.
        onAdCompleted(nativeAd != null);
    }
}
