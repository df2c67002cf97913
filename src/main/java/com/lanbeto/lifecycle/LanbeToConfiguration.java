package com.lanbeto.lifecycle;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.lanbeto.Log;

/**
 * What the app hands the ad library at start: its Application and its analytics.
 */
public class LanbeToConfiguration {
    private static final LanbeToConfiguration instance = new LanbeToConfiguration();
    private Application application;
    private ExternalAnalytics externalAnalytics;

    public static LanbeToConfiguration getInstance() {
        return instance;
    }

    public static void log(String message) {
        Log.d("lanbeto", message);
    }

    public Application getApplication() {
        return application;
    }

    public void setApplication(Application application) {
        this.application = application;
    }

    /**
     * True in a debuggable build of the app.
     */
    public boolean getDebugMode() {
        return (application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Placements of one group share one frequency cap; a placement without a group is its own group.
     */
    public boolean isAdGroupEnabled() {
        return true;
    }

    public ExternalAnalytics getExternalAnalytics() {
        return externalAnalytics;
    }

    public void setExternalAnalytics(ExternalAnalytics externalAnalytics) {
        this.externalAnalytics = externalAnalytics;
    }
}
