/*
 * Sets a NativePlacement's fields in place; build() returns that same instance.
 */
package com.lanbeto.ads.display;

import android.app.Activity;

public class NativePlacementBuilder {
    private final NativePlacement placement = new NativePlacement();

    public NativePlacementBuilder name(String name) {
        placement.placementName = name;
        return this;
    }

    /**
     * The activity goes to DisplayManager.showNativeAd instead; this one is dropped.
     */
    public NativePlacementBuilder toBeShownOnActivity(Activity activity) {
        return this;
    }

    /**
     * Seconds between deliveries; 0, the default, means one ad only.
     */
    public NativePlacementBuilder refreshRateInSeconds(int refreshRateInSeconds) {
        placement.refreshRateInSeconds = refreshRateInSeconds;
        return this;
    }

    /**
     * Must be set before any delivery, as DisplayManager calls the listener without a null check.
     */
    public NativePlacementBuilder adListener(NativeAdListener adListener) {
        placement.adListener = adListener;
        return this;
    }

    public NativePlacement build() {
        return placement;
    }
}
