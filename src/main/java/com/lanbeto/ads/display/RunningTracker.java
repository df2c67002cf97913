package com.lanbeto.ads.display;

import android.os.SystemClock;

import com.lanbeto.ads.banner.BannerAttachment;
import com.lanbeto.ads.util.StopWatch;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * A shown banner runs until its refresh alarm goes off, so only the alarm shows it again.
 */
class RunningTracker {
    private final Map<BannerAttachment, Long> shownAt = new WeakHashMap<>();

    boolean isRunning(BannerAttachment banner) {
        Long time = shownAt.get(banner);
        if (time == null) return false;
        StopWatch stopWatch = banner.getStopWatch();
        return stopWatch == null || stopWatch.getFiredAt() < time;
    }

    void markRunning(BannerAttachment banner) {
        shownAt.put(banner, SystemClock.uptimeMillis());
    }
}
