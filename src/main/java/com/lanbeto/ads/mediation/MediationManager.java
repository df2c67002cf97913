package com.lanbeto.ads.mediation;

import android.content.Context;

import com.google.gson.Gson;
import com.lanbeto.Log;
import com.lanbeto.ads.AppOpenAd;
import com.lanbeto.ads.MitavioAd;
import com.lanbeto.ads.MitavioInterstitialAd;
import com.lanbeto.ads.banner.MitavioBannerAd;
import com.lanbeto.lifecycle.LanbeToConfiguration;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs the ad units of the config: creates an ad per unit, keeps them loaded in the pool and
 * hands out the best ready one.
 */
public class MediationManager {
    private static MediationManager instance;
    private static String skippedConfig;

    private final Map<Integer, ArrayList<MitavioAd>> adPool = new ConcurrentHashMap<>();
    private final String reportingContext;

    private MediationManager(String reportingContext) {
        this.reportingContext = reportingContext;
    }

    /**
     * Null until mediation starts.
     */
    public static MediationManager getInstance() {
        return instance;
    }

    /**
     * Main thread only: ad views and ads are created here.
     */
    public static synchronized void startMediation(String configJson) {
        skippedConfig = null;
        MitavioAdConfig config = new Gson().fromJson(configJson, MitavioAdConfig.class);
        instance = new MediationManager(config.getVersion());
        Context context = LanbeToConfiguration.getInstance().getApplication();
        for (MitavioAdNetwork network : config.getAdNetworks()) {
            for (MitavioAdUnit unit : network.getMitavioAdUnits()) {
                MitavioAd ad = createAd(context, unit);
                if (ad == null) continue;
                MediationRegistry.getInstance().register(ad);
                ad.reload();
            }
        }
        Log.i("lanbeto", "mediation started, config " + config.getVersion());
    }

    /**
     * Keeps the config until an activity is there to start mediation (resume).
     */
    public static synchronized void skipMediation(String configJson) {
        skippedConfig = configJson;
    }

    /**
     * Starts skipped mediation, and reloads the units whose last request brought no ad.
     */
    public static synchronized void resume() {
        if (skippedConfig != null) {
            startMediation(skippedConfig);
            return;
        }
        if (instance == null) return;
        for (ArrayList<MitavioAd> ads : instance.adPool.values()) {
            for (MitavioAd ad : ads) {
                if (ad.isAdRequestCompleted() && !ad.isAdValid()) ad.reload();
            }
        }
    }

    private static MitavioAd createAd(Context context, MitavioAdUnit unit) {
        if (unit.getType() == null || unit.getEcpm() == null || unit.getAdUnit() == null || unit.getAdUnit().isEmpty()) return null;
        float ecpm = unit.getEcpm();
        switch (unit.getType()) {
            case NATIVE:
                return new AdmobNativeAd(context, unit.getAdUnit(), ecpm);
            case REWARD:
                return new FacebookRewardedAd(context, unit.getAdUnit(), ecpm);
            case APP_OPEN_INTERSTITIAL:
                return new AppOpenAd(context, unit.getAdUnit(), ecpm);
            case BANNER:
                return new MitavioBannerAd(context, unit.getAdUnit(), ecpm, unit.getSize());
            default:
                return new MitavioInterstitialAd(context, unit.getAdUnit(), ecpm);
        }
    }

    /**
     * The ads by type (AdTypes ordinal).
     */
    public Map<Integer, ArrayList<MitavioAd>> getAdPool() {
        return adPool;
    }

    /**
     * The ready ad of the given kind with the highest ecpm; for banners only those of the size.
     */
    public <T extends MitavioAd> T getAd(Class<T> type, String size) {
        MitavioAd best = null;
        for (ArrayList<MitavioAd> ads : adPool.values()) {
            for (MitavioAd ad : ads) {
                if (!type.isInstance(ad) || !ad.isAdValid()) continue;
                if (size != null && ad instanceof MitavioBannerAd && ((MitavioBannerAd) ad).getSize() != null
                        && !size.equals(((MitavioBannerAd) ad).getSize())) continue;
                if (best == null || ad.getEcpm() > best.getEcpm()) best = ad;
            }
        }
        return type.cast(best);
    }

    /**
     * The version of the running config, reported with each impression.
     */
    public String getReportingContext() {
        return reportingContext;
    }
}
