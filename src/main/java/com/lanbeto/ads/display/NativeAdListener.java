package com.lanbeto.ads.display;

import com.google.android.gms.ads.nativead.NativeAd;

/**
 * Gets each native ad a native placement shows; isLoadedFromCache is true when the ad was ready at
 * the request, false when the placement waited for it.
 */
public interface NativeAdListener {
    void onAdRecieved(NativeAd ad, boolean isLoadedFromCache);
}
