package com.lanbeto.ads;

/**
 * Told once when a shown ad ends: true when it was seen through (a rewarded ad earned its reward).
 */
public interface AdCompletionHandler {
    void adCompleted(boolean completed);
}
