/*
 * Shows the app-open interstitial "RESUME_V1" in the welcome ad group with a 300-second frequency
 * cap, and only when ads are active.
 */
package com.mitavio.ads;

import com.lanbeto.ads.display.DisplayManager;

public class SplAdManager {

    public static void showResumeAd() {
        if (SplPlacementManager.getInstance().isAdActive()) {
            DisplayManager.getInstance().showAd(SplPlacementManager.getInstance().getAppOpenInterstitial("RESUME_V1",
                    SplPlacementManager.AD_GROUP_WELCOME_AD, 300));
        }

    }
}
