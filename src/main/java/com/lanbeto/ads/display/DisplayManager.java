/*
 * Shows the app's placements with ads from the mediation pool, reached through getInstance().
 * Full-screen placements go through showAd, which checks the frequency cap, may show a loading
 * dialog and polls once a second until the placement finds a ready ad and an activity, then
 * records the impression and reports the outcome. Native placements get an ad at once or wait in
 * an ordered map until onNativeAdLoaded serves them. Banners are passed on to BannerManager.
 */
package com.lanbeto.ads.display;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.ads.nativead.NativeAd;
import com.lanbeto.ads.AdTypes;
import com.lanbeto.ads.MitavioAd;
import com.lanbeto.ads.MitavioNativeAd;
import com.lanbeto.ads.banner.BannerAttachment;
import com.lanbeto.ads.banner.BannerView;
import com.lanbeto.ads.error.PlacementDisplayStatus;
import com.lanbeto.ads.mediation.MediationManager;
import com.lanbeto.ads.util.Utils;
import com.lanbeto.lifecycle.LanbetoLifeCycleListener;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Shows the app's placements with the ads of the mediation pool.
 */
public class DisplayManager {
    private static final DisplayManager instance = new DisplayManager();
    /**
     * Bound to the main looper, so polling retries and native refreshes run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Insertion-ordered, so onNativeAdLoaded serves placements in the order they first waited; a
     * placement that asks again keeps its place and only its activity is replaced.
     */
    private final Map<NativePlacement, Activity> waitingNativePlacements = new LinkedHashMap<>();
    private AdPlacement lastShownFullScreenPlacement;

    public static DisplayManager getInstance() {
        return instance;
    }

    /**
     * Shows a full-screen ad unless the placement's (group's) frequency cap forbids it. Without a
     * ready ad it waits up to the loader timeout, behind a loader when asked. The placement's
     * AdCompletion learns the outcome once.
     */
    public void showAd(final InterstitialPlacement placement) {
        // Wraps the placement's AdCompletion so every outcome path below can call it without a
        // null check.
        final AdCompletion completion = (success, status) -> {
            if (placement.getAdCompletion() != null) placement.getAdCompletion().onAdCompletion(success, status);
        };
        Utils.runOnUi(() -> {
            // Seconds become milliseconds: with a cap of 60 and the last impression 30 s ago,
            // 30000 < 60000, so the show is refused. A cap of 0 skips the check.
            long cap = placement.getFrequencyCapInSeconds() * 1000L;
            if (cap > 0 && System.currentTimeMillis() - SessionStore.getInstance().getLastImpressionTime(placement) < cap) {
                completion.onAdCompletion(false, PlacementDisplayStatus.AD_TOO_FREQUENT);
                return;
            }
            // The deadline uses uptime rather than the wall clock, so clock changes do not move
            // it; with a timeout of 0 the first check in showWhenReady already ends the wait.
            long deadline = SystemClock.uptimeMillis() + placement.getLoaderTimeOutInSeconds() * 1000L;
            ProgressDialog loader = null;
            Activity activity = currentActivity();
            // The dialog appears only when asked for, when an activity can host it and when no ad
            // is ready yet; the user cannot cancel it.
            if (placement.isShowLoaderTillAdIsReady() && activity != null && findAd(placement) == null) {
                loader = ProgressDialog.show(activity, null, "Loading ad…", true, false);
            }
            showWhenReady(placement, deadline, loader, completion);
        });
    }

    private void showWhenReady(final InterstitialPlacement placement, final long deadline, final ProgressDialog loader, final AdCompletion completion) {
        MitavioAd ad = findAd(placement);
        Activity activity = currentActivity();
        // Either missing piece keeps the wait going; a 5 s timeout gives one check now and retries
        // about once a second until 5 s have passed.
        if ((ad == null || activity == null) && SystemClock.uptimeMillis() < deadline) {
            handler.postDelayed(() -> showWhenReady(placement, deadline, loader, completion), 1000);
            return;
        }
        // The loader closes before either outcome is reported.
        if (loader != null && loader.isShowing()) loader.dismiss();
        if (ad == null || activity == null) {
            completion.onAdCompletion(false, PlacementDisplayStatus.NO_AD_AVAILABLE);
            return;
        }
        // Recorded before showing, so the cap counts this show even when the user cancels or the
        // ad fails to show.
        SessionStore.getInstance().recordImpression(placement);
        lastShownFullScreenPlacement = placement;
        // A false result, such as a rewarded video not watched to its end, reports USER_CANCELLED
        // and sends no impression.
        ad.show(activity, completed -> Utils.runOnUi(() -> {
            if (completed) ImpressionReporter.getInstance().reportImpression(ad, placement, MediationManager.getInstance().getReportingContext());
            completion.onAdCompletion(completed, completed ? PlacementDisplayStatus.IMPRESSION_REGISTERED : PlacementDisplayStatus.USER_CANCELLED);
        }));
    }

    private MitavioAd findAd(InterstitialPlacement placement) {
        MediationManager mediationManager = MediationManager.getInstance();
        // A missing MediationManager counts as no ready ad, so the wait simply runs to its
        // deadline.
        return mediationManager == null ? null : placement.findAd(mediationManager);
    }

    private Activity currentActivity() {
        LanbetoLifeCycleListener listener = LanbetoLifeCycleListener.getInstance();
        // Null while no lifecycle listener exists; showWhenReady then keeps waiting.
        return listener == null ? null : listener.getCurrentActivity();
    }

    public void showBannerAd(BannerPlacement placement, BannerView container) {
        showBannerAd(placement, container, null);
    }

    /**
     * bannerEvent may be null, as the two-argument form passes.
     */
    public void showBannerAd(BannerPlacement placement, BannerView container, BannerEvent bannerEvent) {
        BannerManager.getInstance().showBanner(new BannerAttachment(placement, container, bannerEvent));
    }

    /**
     * Hands a native ad to the placement's listener now, or when one loads.
     */
    public void showNativeAd(final NativePlacement placement, final Activity activity) {
        Utils.runOnUi(() -> {
            // fromCache is true here because the ad was ready at the request.
            if (!deliverNativeAd(placement, activity, true)) waitingNativePlacements.put(placement, activity);
        });
    }

    /**
     * A native ad has loaded: the waiting native placements get it.
     */
    public void onNativeAdLoaded() {
        Utils.runOnUi(() -> {
            Iterator<Map.Entry<NativePlacement, Activity>> waiting = waitingNativePlacements.entrySet().iterator();
            while (waiting.hasNext()) {
                Map.Entry<NativePlacement, Activity> entry = waiting.next();
                // Iterator.remove drops entries whose activity is gone or that just got an ad;
                // once the pool runs dry, deliverNativeAd returns false and the rest keep waiting
                // for the next load.
                if (entry.getValue().isDestroyed() || deliverNativeAd(entry.getKey(), entry.getValue(), false)) waiting.remove();
            }
        });
    }

    private boolean deliverNativeAd(final NativePlacement placement, final Activity activity, boolean fromCache) {
        MediationManager mediationManager = MediationManager.getInstance();
        // Any ready native ad of the pool; the cast below expects getNativeAd to give an AdMob
        // NativeAd.
        MitavioNativeAd ad = mediationManager == null ? null : mediationManager.getAd(MitavioNativeAd.class, null);
        if (ad == null) return false;
        NativeAd nativeAd = (NativeAd) ad.getNativeAd();
        ad.markAdAsUsed();
        placement.getAdListener().onAdRecieved(nativeAd, fromCache);
        ImpressionReporter.getInstance().reportImpression(ad, placement, mediationManager.getReportingContext());
        // Each delivery schedules its own next request: a rate of 30 posts showNativeAd after
        // 30000 ms, and 0 stops after one ad. The request is skipped once the activity is
        // finishing or destroyed.
        if (placement.getRefreshRateInSeconds() > 0) {
            handler.postDelayed(() -> {
                if (!activity.isDestroyed() && !activity.isFinishing()) showNativeAd(placement, activity);
            }, placement.getRefreshRateInSeconds() * 1000L);
        }
        return true;
    }

    public AdPlacement getLastShownFullScreenPlacement() {
        return lastShownFullScreenPlacement;
    }

    /**
     * The share of the pool's ads of these types that are ready, 0-100.
     */
    public int getValidAdsPercentage(AdTypes... adTypes) {
        return AdFillRate.getInstance().validFillPercent(adTypes);
    }
}
