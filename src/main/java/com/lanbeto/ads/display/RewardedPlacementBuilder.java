/*
 * Builds a RewardedPlacement; it falls back to interstitials.
 */
package com.lanbeto.ads.display;

public class RewardedPlacementBuilder extends FullScreenPlacementBuilder<RewardedPlacementBuilder, RewardedPlacement> {
    public RewardedPlacementBuilder() {
        super(new RewardedPlacement());
    }
}
