package com.lanbeto.ads.display;

/**
 * Hands native ads to its listener, a new one every refresh interval while its activity lives.
 */
public class NativePlacement extends AdPlacement {
    int refreshRateInSeconds;
    NativeAdListener adListener;

    public int getRefreshRateInSeconds() {
        return refreshRateInSeconds;
    }

    public NativeAdListener getAdListener() {
        return adListener;
    }
}
