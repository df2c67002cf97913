/*
 * Called by StopWatch on the main thread when its delay ends.
 */
package com.lanbeto.ads.util;

public interface StopWatchEvent {
    void onAlarm();
}
