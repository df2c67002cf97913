package com.lanbeto.ads;

import android.app.Activity;

import org.robolectric.RuntimeEnvironment;

/**
 * An interstitial of the ad pool, standing for one the ad networks filled: ready until shown. A
 * shown one reports its end twice, as a network may (dismissed, then an error).
 */
public class ReadyAd extends MitavioInterstitialAd {
    private boolean valid;

    public ReadyAd(boolean valid) {
        super(RuntimeEnvironment.getApplication(), "unit", 1f);
        this.valid = valid;
    }

    @Override
    public boolean isAdValid() {
        return valid;
    }

    @Override
    public void reload() {
    }

    @Override
    public void show(Activity activity, AdCompletionHandler adCompletionHandler) {
        valid = false;
        setAdCompletionHandler(adCompletionHandler);
        onAdCompleted(true);
        onAdCompleted(true);
    }
}
