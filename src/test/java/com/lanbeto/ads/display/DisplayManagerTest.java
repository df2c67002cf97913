/*
 * Tests how DisplayManager completes interstitial placements, caps them by group, works out the
 * share of ready ads and shows a waiting banner. Each test starts from mediation begun with an
 * empty config and a set-up activity. Ads enter the pool through MediationRegistry, mostly as
 * ReadyAd interstitials. Each placement built here appends its completion status to the shared
 * completions list, so the assertions check both the order and the number of completions.
 */
package com.lanbeto.ads.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import com.lanbeto.ads.AdCompletionHandler;
import com.lanbeto.ads.AdTypes;
import com.lanbeto.ads.ReadyAd;
import com.lanbeto.ads.banner.BannerView;
import com.lanbeto.ads.banner.MitavioBannerAd;
import com.lanbeto.ads.error.PlacementDisplayStatus;
import com.lanbeto.ads.mediation.MediationManager;
import com.lanbeto.ads.mediation.MediationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DisplayManagerTest {
    /**
     * Filled by the completion handler of every placement built by placement(). JUnit creates a
     * new test instance for each test, so the list starts empty each time.
     */
    private final List<PlacementDisplayStatus> completions = new ArrayList<>();

    @Before
    public void emptyPoolAndScreen() {
        // Mediation started with an empty config leaves no ads in the pool when each test begins,
        // as the 0% check in fillPercentageCountsReadyAdsOfTheTypes relies on.
        MediationManager.startMediation("{}");
        Robolectric.buildActivity(Activity.class).setup();
    }

    /**
     * The frequency cap is fixed at 300 seconds for every placement. timeout is the loader wait in
     * seconds, and loader chooses showLoaderTillAdIsReady.
     */
    private InterstitialPlacement placement(String name, String group, long timeout, boolean loader) {
        return new InterstitialPlacementBuilder().name(name).placementGroup(group).frequencyCapInSeconds(300)
                .loaderTimeOutInSeconds(timeout).showLoaderTillAdIsReady(loader)
                .onAdCompletion((success, status) -> completions.add(status)).build();
    }

    @Test
    public void withoutAdsCompletesOnceWithNoAdAvailable() {
        // With no ad and no loader, the completion is added at once, during showAd itself.
        DisplayManager.getInstance().showAd(placement("now", null, 0, false));
        assertEquals(List.of(PlacementDisplayStatus.NO_AD_AVAILABLE), completions);

        // behind the loader it waits up to its timeout, then gives up
        DisplayManager.getInstance().showAd(placement("waiting", null, 2, true));
        // The loader is a dialog. While it shows, no second completion has been added yet.
        Dialog loader = ShadowDialog.getLatestDialog();
        assertTrue(loader.isShowing());
        assertEquals(1, completions.size());
        // Advancing the main looper by 3 virtual seconds passes the 2-second timeout. That
        // dismisses the loader and adds the second NO_AD_AVAILABLE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(loader.isShowing());
        assertEquals(List.of(PlacementDisplayStatus.NO_AD_AVAILABLE, PlacementDisplayStatus.NO_AD_AVAILABLE), completions);
    }

    @Test
    public void shownAdCompletesOnceAndCapsItsGroup() {
        // A group name unique to this run, so caps that other tests recorded in the DisplayManager
        // singleton cannot block the first show.
        String group = "group" + System.nanoTime();
        // Two ready ads: one for the first show and one still ready for the second. The second's
        // AD_TOO_FREQUENT therefore comes from the group cap and not from an empty pool.
        MediationRegistry.getInstance().register(new ReadyAd(true));
        MediationRegistry.getInstance().register(new ReadyAd(true));

        DisplayManager.getInstance().showAd(placement("first", group, 0, false));
        // ReadyAd reports its end twice, yet the list holds one status, so the placement completes
        // only once.
        assertEquals(List.of(PlacementDisplayStatus.IMPRESSION_REGISTERED), completions);
        assertEquals("first", DisplayManager.getInstance().getLastShownFullScreenPlacement().getPlacementName());

        // another placement of the same group, inside the cap, while an ad is still ready
        DisplayManager.getInstance().showAd(placement("second", group, 0, false));
        assertEquals(List.of(PlacementDisplayStatus.IMPRESSION_REGISTERED, PlacementDisplayStatus.AD_TOO_FREQUENT), completions);
    }

    @Test
    public void fillPercentageCountsReadyAdsOfTheTypes() {
        // With no ads the result is 0. With 1 valid interstitial of 3, the fraction is 33.3%, and
        // the expected 34 shows it is rounded up. There are no NATIVE ads, so that type gives 0.
        assertEquals(0, DisplayManager.getInstance().getValidAdsPercentage(AdTypes.INTERSTITIAL));
        MediationRegistry.getInstance().register(new ReadyAd(true));
        MediationRegistry.getInstance().register(new ReadyAd(false));
        MediationRegistry.getInstance().register(new ReadyAd(false));
        assertEquals(34, DisplayManager.getInstance().getValidAdsPercentage(AdTypes.INTERSTITIAL));
        assertEquals(0, DisplayManager.getInstance().getValidAdsPercentage(AdTypes.NATIVE));
    }

    @Test
    public void aBannerWaitingForAnAdIsShownOnTheUiThreadOnceOneLoads() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The container becomes the activity's content view, so it is attached to a window before
        // the banner is asked for.
        BannerView container = new BannerView(activity, null);
        activity.setContentView(container);
        // Requested while the pool holds no banner, so the placement has to wait for one.
        DisplayManager.getInstance().showBannerAd(new BannerPlacementBuilder().name("banner").activity(activity).build(), container);

        List<Thread> shownOn = new ArrayList<>();
        // This banner is valid only until its first show, so it cannot be shown twice. It records
        // the thread on which each show runs.
        MediationRegistry.getInstance().register(new MitavioBannerAd(RuntimeEnvironment.getApplication(), "unit", 1f, null) {
            @Override
            public boolean isAdValid() {
                return shownOn.isEmpty();
            }

            @Override
            public boolean show(BannerView view, AdCompletionHandler adCompletionHandler) {
                shownOn.add(Thread.currentThread());
                return true;
            }
        });
        // the refresh thread retries the waiting banner within 2 seconds
        for (int i = 0; i < 50 && shownOn.isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, shownOn.size());
        // The show must run on the main looper's thread, not on the refresh thread that found the
        // ad.
        assertSame(Looper.getMainLooper().getThread(), shownOn.get(0));
    }
}
