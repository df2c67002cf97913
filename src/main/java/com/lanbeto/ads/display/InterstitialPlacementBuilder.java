/*
 * Builds a plain InterstitialPlacement, which shows Audience Network interstitials.
 */
package com.lanbeto.ads.display;

public class InterstitialPlacementBuilder extends FullScreenPlacementBuilder<InterstitialPlacementBuilder, InterstitialPlacement> {
    public InterstitialPlacementBuilder() {
        super(new InterstitialPlacement());
    }
}
