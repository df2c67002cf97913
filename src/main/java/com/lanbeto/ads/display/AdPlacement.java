package com.lanbeto.ads.display;

/**
 * A named place in the app that shows ads. Placements of one group share a frequency cap.
 */
public abstract class AdPlacement {
    String placementName;
    String placementGroup;

    public String getPlacementName() {
        return placementName;
    }

    /**
     * The group, or the placement's own name when it has none.
     */
    public String getPlacementGroup() {
        return placementGroup != null ? placementGroup : placementName;
    }
}
