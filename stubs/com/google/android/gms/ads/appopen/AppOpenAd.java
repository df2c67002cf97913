// Stand-in for AdMob (Google Mobile Ads SDK, not served in a usable version): an ad service, not rebuilt.
// Every request ends with no fill, so no app-open ad is ever handed out.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public abstract class AppOpenAd {

    public static void load(Context context, String adUnitId, AdRequest adRequest, AppOpenAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdFailedToLoad(new LoadAdError("No fill.")));
    }

    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

    public abstract void show(Activity activity);

    public abstract static class AppOpenAdLoadCallback {
        public void onAdLoaded(AppOpenAd ad) {
        }

        public void onAdFailedToLoad(LoadAdError loadAdError) {
        }
    }
}
