/*
 * Reports, as whole-number percentages, how much of the mediation ad pool is filled for the
 * requested ad types. A public call turns its AdTypes into a set of ad classes. It counts every
 * pooled ad that matches those classes as the denominator, and the matching ads that pass one
 * check (request completed, or ad still valid) as the numerator. An empty or null list of types
 * gives an empty class set, which matches every ad, so the percentage then covers the whole pool.
 * Without a mediation manager each count is zero and the result is 0.
 */
package com.lanbeto.ads.display;

import com.lanbeto.ads.AdTypes;
import com.lanbeto.ads.AppOpenAd;
import com.lanbeto.ads.MitavioAd;
import com.lanbeto.ads.MitavioInterstitialAd;
import com.lanbeto.ads.MitavioNativeAd;
import com.lanbeto.ads.MitavioRewardedAd;
import com.lanbeto.ads.banner.MitavioBannerAd;
import com.lanbeto.ads.mediation.MediationManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class AdFillRate {
    private static AdFillRate instance = new AdFillRate();

    public static AdFillRate getInstance() {
        return instance;
    }

    /**
     * Denominator for both percentages; every ad in every list of the pool is checked, whatever
     * its map key.
     */
    private int countAllAds(Set<Class> adTypes) {
        int total = 0;
        MediationManager mediationManager = MediationManager.getInstance();
        if(mediationManager != null) {
            for(Map.Entry<Integer, ArrayList<MitavioAd>> entry : MediationManager.getInstance().getAdPool().entrySet()) {
                for(MitavioAd mitavioAd: entry.getValue()) {
                    if(matchesAdTypes(mitavioAd, adTypes)) total++;
                }
            }
        }
        return total;
    }

    /**
     * Counts the ads of the given types that are still valid.
     */
    private int countValidAds(Set<Class> adTypes) {
        int count = 0;
        MediationManager mediationManager = MediationManager.getInstance();
        if(mediationManager != null) {
            for(Map.Entry<Integer, ArrayList<MitavioAd>> entry : MediationManager.getInstance().getAdPool().entrySet()) {
                for(MitavioAd mitavioAd: entry.getValue()) {
                    if(isValidAndMatching(mitavioAd, adTypes)) count++;
                }
            }
        }
        return count;
    }


    /**
     * Numerator for completedFillPercent; an ad counts only when its request has completed and it
     * matches the types.
     */
    private int countCompletedAds(Set<Class> adTypes) {
        MediationManager mediationManager = MediationManager.getInstance();
        int count = 0;
        if(mediationManager != null) {
            for (Map.Entry<Integer, ArrayList<MitavioAd>> entry : MediationManager.getInstance().getAdPool().entrySet()) {
                for (MitavioAd mitavioAd : entry.getValue()) {
                    if (mitavioAd.isAdRequestCompleted() && matchesAdTypes(mitavioAd, adTypes)) count++;
                }
            }
        }
        return count;
    }

    private boolean matchesAdTypes(MitavioAd mitavioAd, Set<Class> adTypes) {
        // An empty set means no filter was requested, so every ad matches.
        if(adTypes.size() == 0) return true;
        for(Class adType: adTypes) {
            // isAssignableFrom makes subclasses match too, so an ad of a type derived from
            // MitavioInterstitialAd counts for INTERSTITIAL.
            if(adType.isAssignableFrom(mitavioAd.getClass())) return true;
        }
        return false;
    }

    /**
     * Several AdTypes can map to the same class, and the HashSet keeps one copy, so duplicate
     * types in the input change nothing.
     */
    private Set<Class> toAdClasses(AdTypes[] adTypes) {
        Set<Class> classes = new HashSet<>();
        if(adTypes == null || adTypes.length == 0) return classes;

        for(AdTypes adType: adTypes) {

            switch (adType) {
                case NATIVE:
                    classes.add(MitavioNativeAd.class);
                    break;
                case INTERSTITIAL:
                    classes.add(MitavioInterstitialAd.class);
                    break;
                case APP_OPEN_INTERSTITIAL:
                    classes.add(MitavioInterstitialAd.class);
                    classes.add(AppOpenAd.class);
                    break;
                // REWARD and REWARD_INTERSTITIAL share one branch, and each adds both the
                // interstitial and the rewarded class.
                case REWARD:
                case REWARD_INTERSTITIAL:
                    classes.add(MitavioInterstitialAd.class);
                    classes.add(MitavioRewardedAd.class);
                    break;
                case BANNER:
                    classes.add(MitavioBannerAd.class);
                    break;

            }
        }

        return classes;
    }

    private boolean isValidAndMatching(MitavioAd mitavioAd, Set<Class> adTypes) {
        return mitavioAd.isAdValid() && matchesAdTypes(mitavioAd, adTypes);
    }

    /**
     * Percentage of the matching ads whose request has completed.
     */
    public int completedFillPercent(AdTypes... adTypes) {
        Set<Class> classes = toAdClasses(adTypes);
        int total = countAllAds(classes);
        // An empty matching pool returns 0 here, before any division by zero.
        if(total == 0) return 0;
        // Rounds up, so any completed ad gives at least 1; for example, 3 completed of 7 is 300.0
        // / 7 = 42.86, which becomes 43.
        return (int) Math.ceil(((countCompletedAds(classes) * 100.0 / total)));
    }

    /**
     * Percentage of the matching ads that are still valid.
     */
    public int validFillPercent(AdTypes... adTypes) {
        Set<Class> classes = toAdClasses(adTypes);
        int total = countAllAds(classes);
        if(total == 0) return 0;
        // Same rounding as completedFillPercent; for example, 1 valid ad of 3 is 33.33, which
        // becomes 34.
        return (int) Math.ceil(((countValidAds(classes) * 100.0 / total)));
    }
}
