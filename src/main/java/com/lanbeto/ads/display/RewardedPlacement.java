package com.lanbeto.ads.display;

import com.lanbeto.ads.MitavioAd;
import com.lanbeto.ads.MitavioRewardedAd;
import com.lanbeto.ads.mediation.MediationManager;

/**
 * Shows a rewarded ad, or an interstitial when none is ready.
 */
public class RewardedPlacement extends InterstitialPlacement {
    @Override
    MitavioAd findAd(MediationManager mediationManager) {
        MitavioAd ad = mediationManager.getAd(MitavioRewardedAd.class, null);
        return ad != null ? ad : super.findAd(mediationManager);
    }
}
