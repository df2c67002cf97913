package com.lanbeto.ads.display;

import android.app.Activity;

/**
 * A banner of one size on an activity, shown again every refresh interval.
 */
public class BannerPlacement extends AdPlacement {
    Activity activity;
    String size;
    int refreshRateInSeconds;

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public String getSize() {
        return size;
    }

    public long getRefreshRateInMillis() {
        return refreshRateInSeconds * 1000L;
    }
}
