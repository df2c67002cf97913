package com.lanbeto.ads.util;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * A one-shot alarm on the main thread, the given milliseconds after start().
 */
public class StopWatch {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long millis;
    private final StopWatchEvent event;
    private volatile long firedAt;
    private final Runnable alarm = new Runnable() {
        @Override
        public void run() {
            firedAt = SystemClock.uptimeMillis();
            event.onAlarm();
        }
    };

    public StopWatch(long millis, StopWatchEvent event) {
        this.millis = millis;
        this.event = event;
    }

    public void start() {
        handler.postDelayed(alarm, millis);
    }

    public void stop() {
        handler.removeCallbacks(alarm);
    }

    /**
     * The uptime at which the alarm went off, 0 before that.
     */
    public long getFiredAt() {
        return firedAt;
    }
}
