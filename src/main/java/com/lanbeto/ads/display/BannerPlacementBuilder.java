/*
 * Sets a BannerPlacement's fields in place; build() returns that same instance, so calls made
 * after build still change it.
 */
package com.lanbeto.ads.display;

import android.app.Activity;

public class BannerPlacementBuilder {
    public static final String INLINE = "INLINE";
    private final BannerPlacement placement = new BannerPlacement();

    /**
     * There is no group setter, so the placement's group falls back to this name.
     */
    public BannerPlacementBuilder name(String name) {
        placement.placementName = name;
        return this;
    }

    public BannerPlacementBuilder activity(Activity activity) {
        placement.activity = activity;
        return this;
    }

    public BannerPlacementBuilder size(String size) {
        placement.size = size;
        return this;
    }

    /**
     * Seconds; BannerPlacement turns them into milliseconds with a long multiply, e.g. 30 gives
     * 30000.
     */
    public BannerPlacementBuilder refreshRateInSeconds(int refreshRateInSeconds) {
        placement.refreshRateInSeconds = refreshRateInSeconds;
        return this;
    }

    public BannerPlacement build() {
        return placement;
    }
}
