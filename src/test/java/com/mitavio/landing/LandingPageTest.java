/*
 * Presses the landing page's buttons by calling its JavaScript bridge, the JSInterface registered
 * under the name android, directly. Each test checks which screen opens next and what Storage
 * records. Before each test, a fresh install starts with a config bucket, the landing activity is
 * built, and the test waits until the activity's layout holds a child. The bridge is then taken
 * from the Robolectric shadow of the web view that Utils holds. PageLoadingWebView makes page
 * loads report finished, so the page's client callbacks run.
 */
package com.mitavio.landing;

import static android.content.res.Configuration.UI_MODE_TYPE_NORMAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.koduvally.app23.PageLoadingWebView;
import com.mitavio.helper.Utils;
import com.mitavio.subscription.SubscriptionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.Collections;

import de.blinkt.openvpn.FreshInstall;
import de.blinkt.openvpn.R;
import de.blinkt.openvpn.Storage;
import de.blinkt.openvpn.activities.AuthMonitor;
import de.blinkt.openvpn.activities.ExecutorActivity;
import de.blinkt.openvpn.activities.LoginActivity;
import de.blinkt.openvpn.activities.RewardStatusPage;

/** What the landing page's buttons do through its android bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageLoadingWebView.class)
public class LandingPageTest {
    private LandingActivity landing;
    private JSInterface page;

    @Before
    public void openTheLandingPage() throws Exception {
        FreshInstall.start(UI_MODE_TYPE_NORMAL, FreshInstall.bucket("{\"kanda_mrugam\":{\"ad_loader_timeout\":1}}"));
        landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        // runUntil waits up to 20 seconds and gives back whether the condition came true, which
        // the assertion checks.
        assertTrue(FreshInstall.runUntil(() -> ((android.view.ViewGroup) landing.findViewById(R.id.landing_activity_layout)).getChildCount() > 0, 20));
        // The shadow records objects added with addJavascriptInterface, so the bridge's methods
        // can be called without running any JavaScript.
        page = (JSInterface) ((ShadowWebView) Shadow.extract(Utils.getWebView())).getJavascriptInterface("android");
    }

    @Test
    public void useForFreeGrantsRewardValidityWhenNoAdFillsAndGoesOn() throws Exception {
        // No ad can fill under the test, yet this path must still open the status page; up to 30
        // seconds are allowed for it.
        page.showRewardAd();
        Intent statusPage = FreshInstall.nextActivity(30);
        assertEquals(RewardStatusPage.class.getName(), FreshInstall.screen(statusPage));

        RewardStatusPage reward = Robolectric.buildActivity(RewardStatusPage.class, statusPage).setup().get();
        assertEquals(AuthMonitor.AUTH_MODE_ADS, Storage.getInstance().getAuthMode());
        // Integer division of the remaining milliseconds by 60000. A 30-minute grant reads 29 or
        // 30, depending on how much time has passed since it was set.
        long minutesLeft = (Storage.getInstance().getRewardedValidity() - System.currentTimeMillis()) / 60_000;
        assertTrue(minutesLeft >= 29 && minutesLeft <= 30);
        reward.findViewById(R.id.btn_reward_continue).performClick();
        // Robolectric does not deliver activity results by itself. The status page's result is
        // handed to the landing activity, which then has to open ExecutorActivity.
        shadowOf(landing).receiveResult(statusPage, Activity.RESULT_OK, shadowOf(reward).getResultIntent());
        assertEquals(ExecutorActivity.class.getName(), FreshInstall.screen(FreshInstall.nextActivity(5)));
    }

    @Test
    public void anUpgradeKeepsTheLandingPageForAUserWithValidity() throws Exception {
        // This user already has an hour of rewarded validity in ads mode, so only the upgrade flag
        // explains staying on the landing page.
        Storage.getInstance().setAuthMode(AuthMonitor.AUTH_MODE_ADS);
        Storage.getInstance().setRewardedValidity(System.currentTimeMillis() + 3_600_000);
        Intent upgrade = new Intent(landing, LandingActivity.class).putExtra(LandingPageController.IS_GOING_TO_UPGRADE_PLAN, true);
        LandingActivity upgrading = Robolectric.buildActivity(LandingActivity.class, upgrade).setup().get();
        // the page with the plans loads, and the main screen does not open
        assertTrue(FreshInstall.runUntil(() -> ((android.view.ViewGroup) upgrading.findViewById(R.id.landing_activity_layout)).getChildCount() > 0, 20));
        // nextActivity waits up to 5 seconds, and null means no activity was started in that time.
        assertNull(FreshInstall.nextActivity(5));
    }

    @Test
    public void supportOpensWhatsApp() throws Exception {
        // The support button starts a VIEW intent for a chat link rather than an app screen.
        page.support();
        Intent chat = FreshInstall.nextActivity(5);
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        assertEquals("https://wa.me/910000000000", chat.getDataString());
    }

    @Test
    public void keyLoginOpensTheLoginScreen() throws Exception {
        page.subscribeWithKey();
        assertEquals(LoginActivity.class.getName(), FreshInstall.screen(FreshInstall.nextActivity(5)));
    }

    @Test
    public void subscribingReachesBillingWhichAnswersUnpaid() throws Exception {
        page.subscribe("001");
        page.populateSubscription();
        page.initiateSubscription("offer");
        // The condition never holds, so this call just waits 5 seconds, giving billing work on
        // other threads time to run.
        FreshInstall.runUntil(() -> false, 5);
        assertNotNull(SubscriptionManager.INSTANCE.getBillingClient());
        // Billing is set up, but no purchase arrives. The auth mode therefore stays invalid and
        // the main screen must not open.
        assertEquals(AuthMonitor.AUTH_MODE_INVALID, Storage.getInstance().getAuthMode());
        assertNotEquals(ExecutorActivity.class.getName(), FreshInstall.screen(FreshInstall.nextActivity(1)));
    }

    @Test
    public void aPurchaseMadeByTheTestSetsThePlaySubscriptionModeAndGoesOn() throws Exception {
        // The listener is a private static field, so reflection reaches it, and get(null) works
        // only because it is static.
        Field listener = SubscriptionManager.class.getDeclaredField("purchasesUpdatedListener");
        listener.setAccessible(true);
        // The purchase is delivered straight to the listener with an OK result, as Play Billing
        // delivers one after a purchase, so no billing connection is needed.
        Purchase purchase = new Purchase("{\"productId\":\"vpn_premium\",\"purchaseState\":0,\"purchaseToken\":\"t\",\"purchaseTime\":"
                + System.currentTimeMillis() + "}", "signature");
        ((PurchasesUpdatedListener) listener.get(null)).onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(purchase));

        assertEquals(AuthMonitor.AUTH_MODE_GOOGLE_PLAY_SUBSCRIPTION, Storage.getInstance().getAuthMode());
        assertEquals(ExecutorActivity.class.getName(), FreshInstall.screen(FreshInstall.nextActivity(5)));
    }
}
