package com.lanbeto.ads;

import android.app.Activity;
import android.content.Context;

import com.lanbeto.ads.display.DisplayManager;
import com.lanbeto.ads.mediation.MediationRegistry;
import com.google.android.gms.ads.nativead.NativeAd;

public abstract class MitavioNativeAd extends MitavioAd {
    protected NativeAd nativeAd;

    public MitavioNativeAd(Context context, String adUnit, float ecpm) {
        super(context, adUnit, ecpm, AdTypes.NATIVE);
    }

    public abstract Object getNativeAd();

    /**
     * Returns the base class, so every native subclass reports the same type.
     */
    @Override
    public Class getMitavioType() {
        return MitavioNativeAd.class;
    }

    /**
     * Drops the consumed native ad before reload(), so the used ad is not kept.
     */
    public void markAdAsUsed() {
        this.nativeAd = null;
        reload();
    }

    @Override
    public void onAdCompleted(boolean completed) {
        callback(completed);
    }

    @Override
    public void onAdLoaded() {
        // The request is marked complete before the display manager is notified and the ad is
        // registered with mediation.
        this.isAdRequestCompleted = true;
        DisplayManager.getInstance().onNativeAdLoaded();
        MediationRegistry.getInstance().register(this);
    }

    protected abstract void showAd();

    @Override
    public void show(Activity activity, AdCompletionHandler adCompletionHandler) {
        // The handler is set before showAd(), so completion reported during display reaches it.
        // The activity argument is unused.
        setAdCompletionHandler(adCompletionHandler);
        showAd();
    }
}
