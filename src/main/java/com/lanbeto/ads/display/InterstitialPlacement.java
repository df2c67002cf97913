package com.lanbeto.ads.display;

import com.lanbeto.ads.MitavioAd;
import com.lanbeto.ads.MitavioInterstitialAd;
import com.lanbeto.ads.mediation.MediationManager;

/**
 * A full-screen placement: at most one impression per frequency cap, optionally waiting for an ad
 * behind a loader, and told the outcome through its AdCompletion.
 */
public class InterstitialPlacement extends AdPlacement {
    long frequencyCapInSeconds;
    boolean showLoaderTillAdIsReady;
    long loaderTimeOutInSeconds;
    AdCompletion adCompletion;

    public long getFrequencyCapInSeconds() {
        return frequencyCapInSeconds;
    }

    public boolean isShowLoaderTillAdIsReady() {
        return showLoaderTillAdIsReady;
    }

    public long getLoaderTimeOutInSeconds() {
        return loaderTimeOutInSeconds;
    }

    public AdCompletion getAdCompletion() {
        return adCompletion;
    }

    /**
     * The ready ad this placement shows.
     */
    MitavioAd findAd(MediationManager mediationManager) {
        return mediationManager.getAd(MitavioInterstitialAd.class, null);
    }
}
