package com.lanbeto.ads.display;

import android.app.Activity;

/**
 * Hands native ads to its listener, a new one every refresh interval while its activity lives.
 */
public class NativePlacement extends AdPlacement {
    Activity activity;
    int refreshRateInSeconds;
    NativeAdListener adListener;

    public Activity getActivity() {
        return activity;
    }

    public int getRefreshRateInSeconds() {
        return refreshRateInSeconds;
    }

    public NativeAdListener getAdListener() {
        return adListener;
    }
}
