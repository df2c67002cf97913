package com.lanbeto.ads;

import android.app.Activity;
import android.content.Context;

public abstract class MitavioRewardedAd extends MitavioAd {
    public MitavioRewardedAd(Context context, String adUnit, float ecpm) {
        super(context, adUnit, ecpm, AdTypes.REWARD);
    }

    protected abstract void showAd();

    /**
     * Returns the base class, so every rewarded subclass reports the same type.
     */
    @Override
    public Class<MitavioRewardedAd> getMitavioType() {
        return MitavioRewardedAd.class;
    }

    @Override
    public void show(Activity activity, AdCompletionHandler adCompletionHandler) {
        // The handler is set before showAd(), so completion reaches it. The activity argument is
        // unused.
        setAdCompletionHandler(adCompletionHandler);
        showAd();
    }
}
