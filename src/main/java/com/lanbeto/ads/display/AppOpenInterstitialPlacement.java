package com.lanbeto.ads.display;

import com.lanbeto.ads.AppOpenAd;
import com.lanbeto.ads.MitavioAd;
import com.lanbeto.ads.mediation.MediationManager;

/**
 * Shows an app-open ad, or an interstitial when none is ready.
 */
public class AppOpenInterstitialPlacement extends InterstitialPlacement {
    @Override
    MitavioAd findAd(MediationManager mediationManager) {
        MitavioAd ad = mediationManager.getAd(AppOpenAd.class, null);
        return ad != null ? ad : super.findAd(mediationManager);
    }
}
