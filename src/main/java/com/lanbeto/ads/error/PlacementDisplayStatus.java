package com.lanbeto.ads.error;

/**
 * Why a placement's AdCompletion was called.
 */
public enum PlacementDisplayStatus {
    USER_CANCELLED,
    BANNED_AD_PLACEMENT,
    AD_TOO_FREQUENT,
    NO_AD_AVAILABLE,
    IMPRESSION_REGISTERED
}
