package com.lanbeto.ads.mediation;

import com.lanbeto.ads.MitavioAd;

import java.util.ArrayList;

/**
 * Keeps the ads of the running mediation in its pool, grouped by ad type.
 */
public class MediationRegistry {
    private static final MediationRegistry instance = new MediationRegistry();

    public static MediationRegistry getInstance() {
        return instance;
    }

    /**
     * Adds the ad to the pool once; an ad already there stays as it is.
     */
    public synchronized void register(MitavioAd ad) {
        MediationManager mediationManager = MediationManager.getInstance();
        if (mediationManager == null) return;
        ArrayList<MitavioAd> ads = mediationManager.getAdPool().get(ad.getType().ordinal());
        if (ads == null) {
            ads = new ArrayList<>();
            mediationManager.getAdPool().put(ad.getType().ordinal(), ads);
        }
        if (!ads.contains(ad)) ads.add(ad);
    }
}
