/*
 * Groups what showing one banner needs: the placement, the BannerView it fills and an optional
 * BannerEvent listener, all fixed at construction. The refresh StopWatch is the only mutable part
 * and stays null until set. RunningTracker reads it to tell whether the alarm has fired since the
 * banner was shown.
 */
package com.lanbeto.ads.banner;

import com.lanbeto.ads.display.BannerEvent;
import com.lanbeto.ads.display.BannerPlacement;
import com.lanbeto.ads.util.StopWatch;

/**
 * A banner placement bound to its container, with the event listener and the refresh alarm.
 */
public class BannerAttachment {
    private final BannerPlacement placement;
    private final BannerView container;
    private final BannerEvent bannerEvent;
    private StopWatch stopWatch;

    public BannerAttachment(BannerPlacement placement, BannerView container, BannerEvent bannerEvent) {
        this.placement = placement;
        this.container = container;
        this.bannerEvent = bannerEvent;
    }

    public BannerPlacement getPlacement() {
        return placement;
    }

    public BannerView getContainer() {
        return container;
    }

    public BannerEvent getBannerEvent() {
        return bannerEvent;
    }

    public StopWatch getStopWatch() {
        return stopWatch;
    }

    public void setStopWatch(StopWatch stopWatch) {
        this.stopWatch = stopWatch;
    }

    /**
     * Stops the refresh alarm.
     */
    public void release() {
        // Does nothing when no alarm was set.
        if (stopWatch != null) stopWatch.stop();
    }
}
