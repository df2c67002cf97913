package com.lanbeto.ads.display;

import com.lanbeto.ads.error.PlacementDisplayStatus;

/**
 * Called once per shown placement, on the main thread.
 */
public interface AdCompletion {
    void onAdCompletion(boolean success, PlacementDisplayStatus placementDisplayStatus);
}
