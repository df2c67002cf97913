/*
 * Shows mediated banner ads in their containers and keeps retrying the ones that cannot show yet.
 * showBanner checks the placement's activity, the running tracker, ad availability, the foreground
 * activity and container visibility, in that order. A banner that fails a retryable check goes
 * into pendingBanners, which the periodic tick drains. On success, the previous banner with the
 * same key is released and the new one is recorded and marked running. The ad's completion handler
 * reports the impression and, when the placement has a positive refresh rate, starts a StopWatch
 * whose alarm calls showBanner again. That alarm makes each refresh a new pass through the same
 * checks.
 */
package com.lanbeto.ads.display;

import android.app.Activity;

import com.lanbeto.Log;
import com.lanbeto.ads.AdCompletionHandler;
import com.lanbeto.ads.banner.BannerAttachment;
import com.lanbeto.ads.banner.MitavioBannerAd;
import com.lanbeto.ads.mediation.MediationManager;
import com.lanbeto.ads.util.Action;
import com.lanbeto.ads.util.StopWatch;
import com.lanbeto.ads.util.StopWatchEvent;
import com.lanbeto.ads.util.Utils;
import com.lanbeto.lifecycle.LanbetoLifeCycleListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Singleton that shows banners. Banners that cannot show yet go into pendingBanners, and a
 * background thread started by the constructor retries them on the UI thread every 2 seconds.
 */
public class BannerManager {
    private static BannerManager instance = new BannerManager();
    /**
     * Keyed by bannerKey; replacing an entry releases the banner it held.
     */
    private Map<String, BannerAttachment> activeBanners = new HashMap<>();

    /**
     * Reentry guard for processPending, so a tick that arrives while a pass is still running
     * returns at once.
     */
    private AtomicBoolean processing = new AtomicBoolean(false);
    private Set<BannerAttachment> pendingBanners = new HashSet<>();
    /**
     * showBanner declines a banner the tracker reports as running and marks each banner it shows
     * successfully.
     */
    private RunningTracker runningTracker = new RunningTracker();

    private BannerManager() {
        startRefreshThread();
    }
    public static BannerManager getInstance() {
        return instance;
    }

    /**
     * Retries the pending banners and drops those that were shown or whose activity is gone.
     */
    private synchronized void processPending() {
        // getAndSet returns the previous value, so only the caller that flips it from false to
        // true goes on.
        boolean isProcessing = processing.getAndSet(true);
        if(isProcessing) {
            return;
        }
        // Removals are gathered and applied after the loop, so the set is not shrunk while the
        // for-each walks it.
        Set<BannerAttachment> tobeRemoved = new HashSet<>();
        for(BannerAttachment bannerAttachment: pendingBanners) {
            BannerPlacement bannerPlacement = bannerAttachment.getPlacement();
            if(bannerPlacement.getActivity().isDestroyed()) {
                tobeRemoved.add(bannerAttachment);
                continue;
            }
            if(bannerPlacement.getActivity().isFinishing()) {
                tobeRemoved.add(bannerAttachment);
                continue;
            }
            // A false result keeps the banner pending; a re-add by showBanner is a no-op because
            // pendingBanners is a set.
            boolean show = showBanner(bannerAttachment);
            if(show) {
                tobeRemoved.add(bannerAttachment);
            }
        }

        for(BannerAttachment bannerAttachment: tobeRemoved) {
            Log.d("lanbeto_ruivd", bannerAttachment.getPlacement().getPlacementName() + " removed from pending ");
        }
        pendingBanners.removeAll(tobeRemoved);
        // Cleared only on normal exit; tick resets it when an exception escapes.
        processing.set(false);

    }

    private Thread startRefreshThread() {
       Thread t= new Thread() {
            public void run() {
                // The loop never ends, and the catch below logs each failure, so one bad tick does
                // not stop later retries.
                while(true) {
                    try {
                        // Sleeping before the first tick means the first retry runs 2 seconds
                        // after construction. The retry runs on the UI thread, where banners are
                        // shown and pendingBanners is changed.
                        Thread.sleep(2000);
                        Utils.runOnUi(() -> tick());
                    } catch(Throwable t) {
                        Log.d("lanbeto", t.getMessage());
                        t.printStackTrace();
                    }
                }
            }
        };
        t.start();
       return t;
    }


    /**
     * Synchronized because callers may call it from any thread; the refresh thread's retries and
     * the refresh alarms call it on the UI thread.
     */
    public synchronized boolean showBanner(final BannerAttachment banner) {
        Log.d("lanbeto_ruivd", banner.getPlacement().getPlacementName() + " to show");
        // A dead activity returns false without queueing, so this banner is not retried.
        if(banner.getPlacement().getActivity().isDestroyed() || banner.getPlacement().getActivity().isFinishing()) {
            Log.d("lanbeto_ruivd", banner.getPlacement().getPlacementName() + " activity associated is dead");
            return false;
        }

        // The container is linked to this attachment before any check that can fail.
        banner.getContainer().setBannerPlacementAttachment(banner);
        final MediationManager mediation = MediationManager.getInstance();
        boolean running = runningTracker.isRunning(banner);
        if(running) {
            Log.d("lanbeto_ruivd", banner.getPlacement().getPlacementName() + " already running");
            return false;
        }
        // Null when there is no mediation manager or no banner of this size is available; the null
        // case is handled after the activity checks.
        final MitavioBannerAd ad = mediation != null? mediation.getAd(MitavioBannerAd.class, banner.getPlacement().getSize()) : null;

        Activity activity = LanbetoLifeCycleListener.getInstance().getCurrentActivity();
        if(activity == null) {
            // With no foreground activity the banner waits in pendingBanners.
            pendingBanners.add(banner);
            return false;
        }
        Activity bannerActivity = banner.getPlacement().getActivity();
        if(bannerActivity.isFinishing() || bannerActivity.isDestroyed()) {
            if(activity.getClass() != bannerActivity.getClass()) return false;
            banner.getPlacement().setActivity(activity);
            bannerActivity = activity;
        }
        if(ad == null) {
            Log.d("lanbeto_ruivd", banner.getPlacement().getPlacementName() + " no ads to pending");
            pendingBanners.add(banner);
            return false;
        }

        // Banners are shown only into the activity now in front; any other activity sends the
        // banner to pending.
        if(activity != bannerActivity) {
            Log.d("lanbeto_ruivd", banner.getPlacement().getPlacementName() + "wrong activity to pending");
            pendingBanners.add(banner);
            return false;
        }

        if(!banner.getContainer().isVisible()) {
            Log.d("lanbeto_ruivd", banner.getPlacement().getPlacementName() + "viewgroup invisible to pending");
            pendingBanners.add(banner);
            Log.d("rui ", "Placement " + banner.getPlacement().getPlacementName() + " container not in view port");
            return false;
        }
        // The handler runs onImpressionLogged on every completion. It reports the impression only
        // when completed is true, and it schedules the refresh in both cases.
        boolean success = ad.show(banner.getContainer(), new AdCompletionHandler() {
            @Override
            public void adCompleted(boolean completed) {
                BannerEvent bannerEvent = banner.getBannerEvent();
                if(bannerEvent != null) bannerEvent.onImpressionLogged(banner.getPlacement());
                if(completed) {
                    ImpressionReporter.getInstance().reportImpression(ad, banner.getPlacement(), MediationManager.getInstance().getReportingContext());
                }
                final long refreshInterval = banner.getPlacement().getRefreshRateInMillis();
                Log.d("ruiv", " impression called for " + banner.getContainer().getResources().getResourceName(banner.getContainer().getId()));
                // A zero or negative refresh rate starts no StopWatch, so the banner stays until
                // another showBanner replaces it.
                if(refreshInterval > 0) {
                    StopWatch stopWatch = new StopWatch(banner.getPlacement().getRefreshRateInMillis(), new StopWatchEvent() {
                        @Override
                        public void onAlarm() {
                            if(bannerEvent != null) bannerEvent.onAdRefreshed(banner.getPlacement());
                            Log.d("ruiv", " impression called for " + banner.getContainer().getResources().getResourceName(banner.getContainer().getId()));
                            // The alarm posts showBanner to the UI thread, so a refresh that fails
                            // a check lands in pendingBanners like any first attempt.
                            Utils.runOnUi(new Action() {
                                @Override
                                public void doAction() {
                                    showBanner(banner);
                                }
                            });

                        }


                    });
                    stopWatch.start();
                    // Each completion with a positive rate creates a new StopWatch and stores it
                    // on the attachment.
                    banner.setStopWatch(stopWatch);

                }

            }
        });
        Log.d("lanbeto_ruivd", banner.getPlacement().getPlacementName() + " adshown status " + success);

        if(success) {
            BannerAttachment oldBanner = activeBanners.get(bannerKey(banner));
            // A banner shown again in the same container and activity class releases the one shown
            // before it.
            if(oldBanner != null) oldBanner.release();
            activeBanners.put(bannerKey(banner), banner);
            runningTracker.markRunning(banner);
            if(banner.getBannerEvent() != null) banner.getBannerEvent().onAdReady(banner.getPlacement());
        }
        return success;
    }

    // One active banner per container and activity class.
    private String bannerKey(BannerAttachment banner) {
        return banner.getContainer().hashCode() + "#" + banner.getPlacement().getActivity().getClass().getName();
    }


    /**
     * Posted to the UI thread by the refresh thread every 2 seconds.
     */
    public void tick( ) {
        try {
            processPending();
        } catch (Throwable t) {
            t.printStackTrace();
            // Without this reset, an exception thrown inside processPending would leave processing
            // true, and every later tick would return at once.
            processing.set(false);
        }
    }

}
