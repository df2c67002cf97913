/*
 * Listener for a banner placement's events; onAdReady may be left unimplemented.
 */
package com.lanbeto.ads.display;

public interface BannerEvent {
    void onAdRefreshed(BannerPlacement placement);

    void onImpressionLogged(BannerPlacement placement);

    default void onAdReady(BannerPlacement placement) {
    }
}
