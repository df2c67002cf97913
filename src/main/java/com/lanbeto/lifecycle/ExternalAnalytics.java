package com.lanbeto.lifecycle;

/**
 * The app's own analytics, told of every ad impression (LanbeToConfiguration.setExternalAnalytics).
 */
public interface ExternalAnalytics {
    /**
     * @param placementName the placement that showed the ad
     * @param adType        the AdTypes name of the ad shown
     * @param adUnit        the network's ad unit id
     * @param ecpm          the unit's ecpm from the ad config
     */
    void onAdImpression(String placementName, String adType, String adUnit, float ecpm);
}
