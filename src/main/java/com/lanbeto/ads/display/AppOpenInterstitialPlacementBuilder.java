/*
 * Builds an AppOpenInterstitialPlacement with the shared full-screen setters.
 */
package com.lanbeto.ads.display;

public class AppOpenInterstitialPlacementBuilder extends FullScreenPlacementBuilder<AppOpenInterstitialPlacementBuilder, AppOpenInterstitialPlacement> {
    public AppOpenInterstitialPlacementBuilder() {
        super(new AppOpenInterstitialPlacement());
    }
}
