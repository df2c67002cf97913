package com.mitavio.analytics;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanbeto.lifecycle.ExternalAnalytics;
import com.lanbeto.lifecycle.LanbeToConfiguration;

/**
 * Reports each ad impression of the ad library to Firebase Analytics.
 */
public class AdImpressions implements ExternalAnalytics {
    private static final AdImpressions instance = new AdImpressions();

    public static AdImpressions getInstance() {
        return instance;
    }

    @Override
    public void onAdImpression(String placementName, String adType, String adUnit, float ecpm) {
        Bundle params = new Bundle();
        params.putString("placement", placementName);
        params.putString("ad_format", adType);
        params.putString("ad_unit_name", adUnit);
        // an impression is worth a thousandth of the ecpm
        params.putDouble(FirebaseAnalytics.Param.VALUE, ecpm / 1000.0);
        FirebaseAnalytics.getInstance(LanbeToConfiguration.getInstance().getApplication())
                .logEvent(FirebaseAnalytics.Event.AD_IMPRESSION, params);
    }
}
