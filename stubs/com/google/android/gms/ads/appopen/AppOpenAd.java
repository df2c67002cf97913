// Stand-in for AdMob (Google Mobile Ads SDK, not served in a usable version): an ad service, not rebuilt.
// Every request fills: the ad handed back reports, when shown, that it was shown and then dismissed.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public class AppOpenAd {
    private FullScreenContentCallback callback;

    public static void load(Context context, String adUnitId, AdRequest adRequest, AppOpenAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdLoaded(new AppOpenAd()));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        callback.onAdShowedFullScreenContent();
        // the user closes it
        new Handler(Looper.getMainLooper()).post(callback::onAdDismissedFullScreenContent);
    }

    public abstract static class AppOpenAdLoadCallback {
        public void onAdLoaded(AppOpenAd ad) {
        }

        public void onAdFailedToLoad(LoadAdError loadAdError) {
        }
    }
}
