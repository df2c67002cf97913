package com.lanbeto.ads;

import android.app.Activity;
import android.content.Context;

import com.lanbeto.Log;

/**
 * One ad unit of the mediation pool. reload() requests an ad from its network; the request
 * completes with onAdLoaded or onAdFailed, and a shown ad ends with onAdCompleted.
 */
public abstract class MitavioAd {
    protected final Context context;
    protected final String adUnit;
    protected final float ecpm;
    protected final AdTypes type;
    protected boolean isAdRequestCompleted;
    private AdCompletionHandler adCompletionHandler;

    public MitavioAd(Context context, String adUnit, float ecpm, AdTypes type) {
        this.context = context;
        this.adUnit = adUnit;
        this.ecpm = ecpm;
        this.type = type;
    }

    /**
     * The kind of ad this is: its class, unless a base class shared by a kind says otherwise.
     */
    public Class<?> getMitavioType() {
        return getClass();
    }

    /**
     * True while a loaded ad waits to be shown.
     */
    public abstract boolean isAdValid();

    public abstract void reload();

    public abstract void show(Activity activity, AdCompletionHandler adCompletionHandler);

    public void onAdLoaded() {
        this.isAdRequestCompleted = true;
    }

    protected void onAdFailed(String message) {
        this.isAdRequestCompleted = true;
        Log.w("lanbeto", adUnit + " no fill: " + message);
    }

    public void onAdCompleted(boolean completed) {
        callback(completed);
    }

    /**
     * Calls the handler of the current show once, then forgets it.
     */
    protected void callback(boolean completed) {
        AdCompletionHandler handler = adCompletionHandler;
        adCompletionHandler = null;
        if (handler != null) handler.adCompleted(completed);
    }

    public void setAdCompletionHandler(AdCompletionHandler adCompletionHandler) {
        this.adCompletionHandler = adCompletionHandler;
    }

    public boolean isAdRequestCompleted() {
        return isAdRequestCompleted;
    }

    public AdTypes getType() {
        return type;
    }

    public String getAdUnit() {
        return adUnit;
    }

    public float getEcpm() {
        return ecpm;
    }
}
