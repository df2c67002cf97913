/*
 * Robolectric tests of LaunchActivity in television UI mode, where LaunchActivity keeps its own
 * options screen instead of handing over to a landing page. Each test calls FreshInstall.start
 * first and may write Storage values or cached plans before the activity is built. optionsShown
 * then waits until screen_main is visible. The tests check the plan tiles built from the cached
 * SkuDetails, or click the reward or key button. They follow the started activity with
 * FreshInstall.nextActivity, and FreshInstall.screen turns its Intent into a class name.
 */
package de.blinkt.openvpn.activities;

import static android.content.res.Configuration.UI_MODE_TYPE_TELEVISION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.android.billingclient.api.SkuDetails;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import de.blinkt.openvpn.FreshInstall;
import de.blinkt.openvpn.R;
import de.blinkt.openvpn.Storage;

/** The TV start, LaunchActivity's own screen of plans, reward and key. */
@RunWith(RobolectricTestRunner.class)
public class TvStartTest {

    /**
     * Polls with the limit 30 until screen_main exists and is visible, and returns the activity.
     */
    private static LaunchActivity optionsShown() throws Exception {
        LaunchActivity tv = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertTrue(FreshInstall.runUntil(() -> tv.findViewById(R.id.screen_main) != null
                && tv.findViewById(R.id.screen_main).getVisibility() == View.VISIBLE, 30));
        return tv;
    }

    @Test
    public void theTvScreenShowsPlanTilesTheRewardAndTheKeyButton() throws Exception {
        FreshInstall.start(UI_MODE_TYPE_TELEVISION);
        // the plans Play gave on an earlier start, kept for when billing cannot answer
        SkuDetails month = new SkuDetails("{\"productId\":\"001\",\"type\":\"subs\",\"title\":\"Monthly Subscription\","
                + "\"price\":\"$4.99\",\"price_currency_code\":\"USD\",\"subscriptionPeriod\":\"P1M\",\"freeTrialPeriod\":\"\"}");
        SkuDetails halfYear = new SkuDetails("{\"productId\":\"003\",\"type\":\"subs\",\"title\":\"Half Yearly Subscription\","
                + "\"price\":\"$19.99\",\"price_currency_code\":\"USD\",\"subscriptionPeriod\":\"P6M\",\"freeTrialPeriod\":\"P7D\"}");
        // Stored as Gson JSON under skuDetailsList, in month then half-year order.
        Storage.getInstance().setCustom("skuDetailsList", new Gson().toJson(Arrays.asList(month, halfYear)));
        LaunchActivity tv = optionsShown();

        ViewGroup plans = tv.findViewById(R.id.lyt_plan_buttons);
        // Tiles are added after the screen shows, so the test polls for them.
        assertTrue(FreshInstall.runUntil(() -> plans.getChildCount() > 0, 10));
        ViewGroup row = (ViewGroup) plans.getChildAt(0);
        // Both plans sit in the first row, in stored order. The second tile's tag is the half-year
        // productId 003.
        assertEquals(2, row.getChildCount());
        assertEquals("003", row.getChildAt(1).getTag());
        assertEquals(View.VISIBLE, tv.findViewById(R.id.btn_buy_rewarded_credit).getVisibility());
        assertEquals(View.VISIBLE, tv.findViewById(R.id.lyt_offline_activation).getVisibility());
    }

    @Test
    public void theRewardButtonGrantsRewardValidityWhenNoAdFills() throws Exception {
        FreshInstall.start(UI_MODE_TYPE_TELEVISION);
        // The reward button is clicked on the options screen once it is visible.
        optionsShown().findViewById(R.id.btn_buy_rewarded_credit).performClick();

        assertEquals(ExecutorActivity.class.getName(), FreshInstall.screen(FreshInstall.nextActivity(30)));
        assertEquals(AuthMonitor.AUTH_MODE_ADS, Storage.getInstance().getAuthMode());
        // 29 * 60_000 ms is 29 minutes: the granted validity must reach at least that far past
        // now.
        assertTrue(Storage.getInstance().getRewardedValidity() > System.currentTimeMillis() + 29 * 60_000);
    }

    @Test
    public void theKeyButtonOpensTheLoginScreen() throws Exception {
        FreshInstall.start(UI_MODE_TYPE_TELEVISION);
        optionsShown().findViewById(R.id.lyt_offline_activation).performClick();
        assertEquals(LoginActivity.class.getName(), FreshInstall.screen(FreshInstall.nextActivity(5)));
    }

    @Test
    public void aStoredKeyValidityGoesStraightOn() throws Exception {
        FreshInstall.start(UI_MODE_TYPE_TELEVISION);
        // Key mode needs both the authenticated flag and a validity ahead. 86_400_000 ms is one
        // day.
        Storage.getInstance().setAuthMode(AuthMonitor.AUTH_MODE_KEY);
        Storage.getInstance().setKeyAuthenticated(true);
        Storage.getInstance().setKeyValidity(System.currentTimeMillis() + 86_400_000);
        Robolectric.buildActivity(LaunchActivity.class).setup();
        assertEquals(ExecutorActivity.class.getName(), FreshInstall.screen(FreshInstall.nextActivity(30)));
    }

    @Test
    public void anExpiredRewardShowsTheOptions() throws Exception {
        FreshInstall.start(UI_MODE_TYPE_TELEVISION);
        Storage.getInstance().setAuthMode(AuthMonitor.AUTH_MODE_ADS);
        // A validity 1 ms in the past counts as expired.
        Storage.getInstance().setRewardedValidity(System.currentTimeMillis() - 1);
        optionsShown();
        // With the options shown, no further activity is started within the limit 1.
        assertNull(FreshInstall.screen(FreshInstall.nextActivity(1)));
    }
}
