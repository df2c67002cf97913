// Stand-in for AdMob (Google Mobile Ads SDK, not served in a usable version): an ad service, not rebuilt.
// Every request fills: the listener given to forNativeAd gets a plain native ad with the stand-in's
// own texts.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.nativead.NativeAd;

public class AdLoader {
    private final NativeAd.OnNativeAdLoadedListener nativeAdListener;

    private AdLoader(NativeAd.OnNativeAdLoadedListener nativeAdListener) {
        this.nativeAdListener = nativeAdListener;
    }

    public void loadAd(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(() -> nativeAdListener.onNativeAdLoaded(new NativeAd() {
            @Override
            public String getHeadline() {
                return "Stand-in ad";
            }

            @Override
            public String getBody() {
                return "A native ad of the local AdMob stand-in.";
            }

            @Override
            public String getCallToAction() {
                return "Open";
            }
        }));
    }

    public static class Builder {
        private NativeAd.OnNativeAdLoadedListener nativeAdListener;

        public Builder(Context context, String adUnitId) {
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            nativeAdListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(nativeAdListener);
        }
    }
}
