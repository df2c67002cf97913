package com.lanbeto.ads;

/**
 * The kinds of ad a unit serves and a fill rate is asked for.
 */
public enum AdTypes {
    NATIVE,
    REWARD,
    INTERSTITIAL,
    APP_OPEN_INTERSTITIAL,
    REWARD_INTERSTITIAL,
    BANNER
}
