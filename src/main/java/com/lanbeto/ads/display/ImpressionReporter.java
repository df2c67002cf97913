/*
 * Writes one info log line per impression with placement, ad type, unit, eCPM and reporting
 * context, then forwards the same values to the ExternalAnalytics set in LanbeToConfiguration,
 * when there is one.
 */
package com.lanbeto.ads.display;

import com.lanbeto.Log;
import com.lanbeto.ads.MitavioAd;
import com.lanbeto.lifecycle.ExternalAnalytics;
import com.lanbeto.lifecycle.LanbeToConfiguration;

/**
 * Logs each impression and passes it to the app's analytics.
 */
public class ImpressionReporter {
    private static final ImpressionReporter instance = new ImpressionReporter();

    public static ImpressionReporter getInstance() {
        return instance;
    }

    public void reportImpression(MitavioAd ad, AdPlacement placement, String reportingContext) {
        Log.i("lanbeto", "impression " + placement.getPlacementName() + " " + ad.getType() + " " + ad.getAdUnit()
                + " ecpm " + ad.getEcpm() + " config " + reportingContext);
        ExternalAnalytics analytics = LanbeToConfiguration.getInstance().getExternalAnalytics();
        if (analytics != null) {
            // The type goes out as its enum constant name, e.g. "REWARD".
            analytics.onAdImpression(placement.getPlacementName(), ad.getType().name(), ad.getAdUnit(), ad.getEcpm());
        }
    }
}
