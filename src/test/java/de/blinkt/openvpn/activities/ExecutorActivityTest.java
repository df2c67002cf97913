/*
 * Drives the main VPN screen through Robolectric. Each test builds a fresh MainScreen fixture that
 * seeds an hour of rewarded access, a default server list and optional remote config values. It
 * then opens the activity and waits for the first profile import. Clicks go through
 * MainScreen.click, which idles the main looper 100 ms so posted work lands before the assertions.
 * runEngine plays the system's part: it finishes LaunchVPN with VPN consent and starts the engine
 * service with the profile that launch names. Started activities are popped from the application's
 * shadow in order, so each nextActivity call also discards intents of other types that were
 * started earlier.
 */
package de.blinkt.openvpn.activities;

import static android.content.res.Configuration.UI_MODE_TYPE_NORMAL;
import static android.content.res.Configuration.UI_MODE_TYPE_TELEVISION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import android.app.Dialog;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.lanbeto.ads.ReadyAd;
import com.lanbeto.ads.display.DisplayManager;
import com.lanbeto.ads.mediation.MediationRegistry;
import com.mitavio.landing.LandingActivity;
import com.mitavio.servers.ChooseServerDialog;
import com.mitavio.servers.ImportConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import de.blinkt.openvpn.Configuration;
import de.blinkt.openvpn.FireBaseMessageReciever;
import de.blinkt.openvpn.FreshInstall;
import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.R;
import de.blinkt.openvpn.Storage;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collection;

import tipz.browservio.webview.tabbies.BrowserActivity;

/** The OpenVPN flavour's main screen, reached with an hour of rewarded access. */
@RunWith(RobolectricTestRunner.class)
public class ExecutorActivityTest {

    /**
     * Reads a view's current text as a String; the cast throws ClassCastException if the id
     * belongs to another kind of view.
     */
    private static String text(ExecutorActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Returns the resource id the ImageView's drawable was created from, read through
     * Robolectric's drawable shadow, so a flag can be compared with an R.drawable constant.
     */
    private static int imageResource(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void phoneOpensNotConnectedWithTheValidityTheSelectedServerAndTheVersion() throws Exception {
        // The fixture sets the rewarded validity to now plus 3,600,000 ms. After the import wait
        // the countdown therefore reads 00:59 and some seconds, and the pattern leaves the seconds
        // free because that wait takes a varying time.
        ExecutorActivity screen = new MainScreen(UI_MODE_TYPE_NORMAL).open();

        assertEquals("Not connected to the server", text(screen, R.id.tv_vpn_status));
        assertTrue(text(screen, R.id.remaining).matches("00:59:\\d\\d"));
        // the only free general server is the default choice
        assertEquals("Germany", text(screen, R.id.tv_selected_country));
        // DE from the server list maps to the flag_de drawable.
        assertEquals(R.drawable.flag_de, imageResource(screen.findViewById(R.id.img_selected_country)));
        assertEquals("101008", text(screen, R.id.tv_app_version));
        // MainScreen sets "7" as the server tag default; the screen shows it with a prefix.
        assertEquals("SPL-7", text(screen, R.id.tv_server_tag));
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    public void tvOpensWithTheStreamingCountriesAndUpgradesOnTheLaunchScreen() throws Exception {
        // The method's television qualifiers pick the TV resources, and the UI mode type passed
        // here goes to FreshInstall.start.
        MainScreen main = new MainScreen(UI_MODE_TYPE_TELEVISION);
        ExecutorActivity screen = main.open();

        RecyclerView rows = screen.findViewById(R.id.tv_recyclerview);
        // Two rows come from the two streaming servers in MainScreen.SERVERS, US then GB, in list
        // order.
        assertEquals(2, rows.getChildCount());
        assertEquals("United States", ((TextView) rows.getChildAt(0).findViewById(R.id.country_name)).getText());
        assertEquals("GB", ((TextView) rows.getChildAt(1).findViewById(R.id.country_code)).getText());
        assertEquals(R.drawable.flag_gb, imageResource(rows.getChildAt(1).findViewById(R.id.country_image)));
        assertEquals("Not connected to the server", text(screen, R.id.tv_vpn_status));
        // on TV the upgrade goes to the launch screen's plans
        screen.findViewById(R.id.lyt_buy_full_version).performClick();
        // nextActivity skips started intents of other types until it finds LaunchActivity; a null
        // result would fail here with NullPointerException rather than an assertion error.
        assertTrue(main.nextActivity(LaunchActivity.class).getBooleanExtra("is_going_to_upgrade_plan", false));
    }

    @Test
    public void aTapConnectsToTheSelectedServerWithAnAdAndASecondTapDisconnects() throws Exception {
        // Arguments after the UI mode are read as key, value pairs; here they turn on the
        // interstitial on the connect click.
        MainScreen main = new MainScreen(UI_MODE_TYPE_NORMAL, Configuration.ENABLE_INTERSTITIAL_ON_CLICK, true);
        ExecutorActivity screen = main.open();
        // Registers an ad that is ready, so the connect click has a full-screen ad to show; the
        // placement name is then read back from the display manager.
        MediationRegistry.getInstance().register(new ReadyAd(true));

        main.click(R.id.lyt_connect_btn);
        assertEquals("Connecting", text(screen, R.id.tv_vpn_status).trim());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.av_connection).getVisibility());
        assertEquals("CONNECT_AD_V1", DisplayManager.getInstance().getLastShownFullScreenPlacement().getPlacementName());

        // runEngine returns the LaunchVPN intent, whose EXTRA_KEY names the profile that the
        // service was started with.
        Intent launch = main.runEngine();
        VpnProfile profile = ProfileManager.getInstance(main.app).get(launch.getStringExtra(LaunchVPN.EXTRA_KEY));
        // Germany's ipListString holds two addresses and either may be chosen, so the pattern
        // accepts both.
        assertTrue(profile.mConnections[0].mServerName.matches("de[12]\\.example"));
        assertEquals("Connected successfully", text(screen, R.id.tv_vpn_status));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cv_connect_outer_selection_indicator).getVisibility());

        // A second tap while connected disconnects, and VpnStatus then reports no active VPN.
        main.click(R.id.lyt_connect_btn);
        assertEquals("Not connected to the server", text(screen, R.id.tv_vpn_status));
        assertFalse(VpnStatus.isVPNActive());
    }

    @Test
    public void aConnectWithNoProfileEndsNotConnected() throws Exception {
        MainScreen main = new MainScreen(UI_MODE_TYPE_NORMAL);
        ExecutorActivity screen = main.open();
        ProfileManager profiles = ProfileManager.getInstance(main.app);
        // Iterates over a copy, since removing profiles from the collection being iterated could
        // throw ConcurrentModificationException.
        for (VpnProfile profile : new java.util.ArrayList<>(profiles.getProfiles())) profiles.removeProfile(main.app, profile);

        main.click(R.id.lyt_connect_btn);
        assertEquals("Not connected to the server", text(screen, R.id.tv_vpn_status));
        // With no profile no LaunchVPN intent is started, and the user-triggered flag is not left
        // set.
        assertNull(main.nextActivity(LaunchVPN.class));
        assertFalse(Storage.getInstance().isUserTriggeredConnection());
    }

    @Test
    public void aDestroyedScreenHearsNoMoreOfTheEngineOrTheRemoteConfig() throws Exception {
        MainScreen main = new MainScreen(UI_MODE_TYPE_NORMAL);
        ExecutorActivity screen = main.open();
        // Runs the lifecycle through to destroy. The listener collections are static fields read
        // by reflection through FreshInstall.field (hence get(null)), and none may still hold the
        // activity.
        main.controller.pause().stop().destroy();
        for (String listeners : new String[]{"stateListeners", "byteCountListeners"}) {
            assertFalse(((Collection<?>) FreshInstall.field(VpnStatus.class, listeners).get(null)).contains(screen));
        }
        assertFalse(((Collection<?>) FreshInstall.field(Configuration.class, "listeners").get(null)).contains(screen));
    }

    /**
     * Looks up the profile named by a launch intent's key and returns its first connection's
     * server name; throws NullPointerException if no profile matches the key.
     */
    private static String remoteOf(MainScreen main, Intent launch) {
        return ProfileManager.getInstance(main.app).get(launch.getStringExtra(LaunchVPN.EXTRA_KEY)).mConnections[0].mServerName;
    }

    @Test
    public void aPickedServerIsShownAndTheConnectionMovesToIt() throws Exception {
        MainScreen main = new MainScreen(UI_MODE_TYPE_NORMAL);
        ExecutorActivity screen = main.open();
        // Connects first, so the later pick has a running profile to restart.
        main.click(R.id.lyt_connect_btn);
        Intent first = main.runEngine();

        main.click(R.id.cv_serv_type_streaming_container);
        // getLatestDialog gives the most recently created dialog, which must be the chooser the
        // streaming card opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ChooseServerDialog && dialog.isShowing());
        ListView servers = dialog.findViewById(R.id.lv_servers);
        // The streaming list holds US then GB, so position 1 is GB.
        assertEquals(2, servers.getCount());
        // Passes position 1 and id 1 to the list's item click listener; no row view is needed for
        // that.
        servers.performItemClick(null, 1, 1);
        main.idle(Duration.ofMillis(100));

        assertFalse(dialog.isShowing());
        assertEquals("United Kingdom", text(screen, R.id.tv_selected_country));
        assertEquals(R.drawable.flag_gb, imageResource(screen.findViewById(R.id.img_selected_country)));
        // the running profile starts again, on a server of the new location
        Intent again = main.runEngine();
        // Both launches carry the same profile key, so the existing profile is reused, with its
        // remote moved to gb.example.
        assertEquals(first.getStringExtra(LaunchVPN.EXTRA_KEY), again.getStringExtra(LaunchVPN.EXTRA_KEY));
        assertEquals("gb.example", remoteOf(main, again));
        assertEquals("Connected successfully", text(screen, R.id.tv_vpn_status));
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    public void tvRowClickConnectsToThatCountry() throws Exception {
        MainScreen main = new MainScreen(UI_MODE_TYPE_TELEVISION);
        ExecutorActivity screen = main.open();
        RecyclerView rows = screen.findViewById(R.id.tv_recyclerview);

        // Row 1 is GB; on TV a row click both selects the country and starts a connection, so
        // runEngine finds a launch without a separate connect tap.
        rows.getChildAt(1).findViewById(R.id.countryLayout).performClick();
        main.idle(Duration.ofMillis(100));
        assertEquals("United Kingdom", text(screen, R.id.country_selected_label));
        Intent launch = main.runEngine();
        assertEquals("gb.example", remoteOf(main, launch));
        assertEquals("Connected successfully", text(screen, R.id.tv_vpn_status));
        // The connected row is marked by the tag on its inner layout.
        assertEquals("CONNECTED", rows.getChildAt(1).findViewById(R.id.itemInnerLayout).getTag());
    }

    @Test
    public void refreshImportsTheProfileAgainAndIsEnabledAfterwards() throws Exception {
        MainScreen main = new MainScreen(UI_MODE_TYPE_NORMAL);
        ExecutorActivity screen = main.open();
        // Keeps the imported profile so its UUID can be compared after the refresh.
        VpnProfile before = ProfileManager.getInstance(main.app).getProfiles().iterator().next();
        View refresh = screen.findViewById(R.id.btn_refresh);

        refresh.performClick();
        // The button stays disabled while the import runs; runUntil polls, with a limit of 20,
        // until it is enabled again.
        assertFalse(refresh.isEnabled());
        assertTrue(FreshInstall.runUntil(refresh::isEnabled, 20));
        // Exactly one profile remains, so the re-import replaced the old profile rather than
        // adding a second.
        assertEquals(1, ProfileManager.getInstance(main.app).getProfiles().size());
        VpnProfile after = ProfileManager.getInstance(main.app).getProfiles().iterator().next();
        assertNotEquals(before.getUUID(), after.getUUID());
        assertEquals("Advanced Encryption", after.mName);
        // The imported connection uses TCP, so mUseUdp is false.
        assertFalse(after.mConnections[0].mUseUdp);
    }

    @Test
    public void anImportThatCannotBeReadOrParsedAddsNoProfile() throws Exception {
        MainScreen main = new MainScreen(UI_MODE_TYPE_NORMAL);
        ExecutorActivity screen = main.open();
        int profiles = ProfileManager.getInstance(main.app).getProfiles().size();
        // A temp file whose content holds no client options, and a sibling path that does not
        // exist, cover the parse failure and the read failure.
        File notes = File.createTempFile("notes", ".ovpn");
        Files.write(notes.toPath(), "no options of a client here".getBytes());

        for (File file : new File[]{notes, new File(notes.getParentFile(), "missing.ovpn")}) {
            new ImportConfig(screen).doImportIntent(new Intent().setData(Uri.fromFile(file)));
            // The condition never holds, so runUntil just lets the import's background work run
            // for its whole limit of 2.
            FreshInstall.runUntil(() -> false, 2);
        }
        assertEquals(profiles, ProfileManager.getInstance(main.app).getProfiles().size());
    }

    @Test
    public void theValidityCountsDownAndItsEndSignsOutAndStopsTheVpn() throws Exception {
        MainScreen main = new MainScreen(UI_MODE_TYPE_NORMAL);
        ExecutorActivity screen = main.open();
        main.click(R.id.lyt_connect_btn);
        main.runEngine();
        String shown = text(screen, R.id.remaining);
        // Sleeps in real time because the countdown is read against the wall clock, then idles the
        // looper so a tick redraws. Strings in the same mm:ss form compare like times, so a
        // smaller string means less time left.
        Thread.sleep(1100);
        main.idle(Duration.ofSeconds(1));
        assertTrue(text(screen, R.id.remaining).compareTo(shown) < 0);

        // Validity now ends 1.5 s ahead. Pause and resume restart the screen with that value, and
        // the 2 s idle lets it lapse.
        Storage.getInstance().setRewardedValidity(System.currentTimeMillis() + 1500);
        main.controller.pause().resume();
        main.idle(Duration.ofSeconds(2));
        assertEquals("Your validity expired", text(screen, R.id.remaining));
        // Expiry resets the stored auth mode to 0, stops the VPN and opens the landing page with
        // the upgrade flag false.
        assertEquals(0, Storage.getInstance().getAuthMode());
        assertFalse(VpnStatus.isVPNActive());
        assertFalse(main.nextActivity(LandingActivity.class).getBooleanExtra("is_going_to_upgrade_plan", true));
    }

    @Test
    public void upgradeOpensTheLandingPageAndAnExpiredKeySignsOut() throws Exception {
        MainScreen main = new MainScreen(UI_MODE_TYPE_NORMAL);
        ExecutorActivity screen = main.open();
        main.click(R.id.lyt_buy_full_version);
        // The upgrade click opens the landing page with the upgrade flag true, unlike the expiry
        // path.
        assertTrue(main.nextActivity(LandingActivity.class).getBooleanExtra("is_going_to_upgrade_plan", false));

        // a key that has run out signs the user out when the screen comes back
        Storage.getInstance().setAuthMode(AuthMonitor.AUTH_MODE_KEY);
        Storage.getInstance().setKeyAuthenticated(true);
        // A key validity one second in the past makes the key expired when the resume checks it.
        Storage.getInstance().setKeyValidity(System.currentTimeMillis() - 1000);
        main.controller.pause().resume();
        assertEquals(0, Storage.getInstance().getAuthMode());
        assertNotNull(main.nextActivity(LandingActivity.class));
    }

    @Test
    public void supportShareAndTheBrowserOpenTheirApps() throws Exception {
        MainScreen main = new MainScreen(UI_MODE_TYPE_NORMAL, Configuration.SUPPORT_WIDGET_ON__MAIN, true,
                Configuration.SHOW_APPLE_AD, true);
        ExecutorActivity screen = main.open();

        main.click(R.id.btn_support);
        // The support button's intent is read from the application's shadow, while the banner's
        // share intent below is read from the activity's shadow.
        assertEquals("https://wa.me/910000000000", shadowOf(main.app).getNextStartedActivity().getDataString());
        ((ViewGroup) screen.findViewById(R.id.banner_holding_layout)).getChildAt(1).performClick();
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The share goes out as a chooser whose EXTRA_INTENT holds the ACTION_SEND intent.
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        main.click(R.id.launch_browser);
        Intent browser = main.nextActivity(BrowserActivity.class);
        // The browser is started with a proxy_port extra, and the return-to-host key is stored as
        // enabled.
        assertEquals(4589, browser.getIntExtra("proxy_port", 0));
        assertEquals("enabled", Storage.getInstance().readKeyFromFile(Configuration.ENABLE_RETURN_TO_HOST_KEY));
    }

    @Test
    public void anActivePromoTheValiditySpotlightAndTheNotificationShutterShow() throws Exception {
        MainScreen main = new MainScreen(UI_MODE_TYPE_NORMAL, Configuration.IS_PROMO_LABEL_ENABLED, true,
                Configuration.EXTEND_REWARDED_VALIDITY_ENABLED, true,
                Configuration.SLIDER_NOTIFICATIONS, "{\"message\":\"New servers in Japan\",\"url\":\"https://example.com/japan\"}");
        // Promo data is stored before open, so the screen finds it on its first start.
        Storage.getInstance().setPromoData("{\"type\":\"promo\",\"promo_id\":\"p1\",\"title\":\"Offer\",\"message\":\"Half price\",\"url\":\"https://example.com/offer\"}");
        ExecutorActivity screen = main.open();

        main.click(R.id.btn_offers);
        // The offers button opens the promo's url.
        assertEquals("https://example.com/offer", shadowOf(main.app).getNextStartedActivity().getDataString());

        // under three hours left: the extend card shows, pointed out once a day
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cv_extend_reward).getVisibility());
        // With one hour of validity left, the card shows the plus icon.
        assertEquals(R.drawable.ic_plus, imageResource(screen.findViewById(R.id.img_extend_reward)));
        Dialog spotlight = ShadowDialog.getLatestDialog();
        assertEquals("Extend Your Validity", shadowOf(spotlight).getTitle());
        spotlight.dismiss();
        main.controller.pause().resume();
        // After the dismissal, a pause and resume opens no new spotlight: the latest dialog is
        // still the dismissed one, which bears out the once-a-day rule.
        assertEquals(spotlight, ShadowDialog.getLatestDialog());

        TextView shutter = screen.findViewById(R.id.slider_notification);
        // The shutter shows the message from the SLIDER_NOTIFICATIONS JSON, and its click opens
        // that entry's url.
        assertEquals("New servers in Japan", shutter.getText().toString());
        main.click(R.id.slider_notification);
        assertEquals("https://example.com/japan", shadowOf(main.app).getNextStartedActivity().getDataString());
    }

    @Test
    public void aServerListPushRefreshesTheSelection() throws Exception {
        MainScreen main = new MainScreen(UI_MODE_TYPE_NORMAL);
        ExecutorActivity screen = main.open();
        assertEquals("Germany", text(screen, R.id.tv_selected_country));

        // FCM hands over a newer list without the selected location
        Bundle push = new Bundle();
        // Tag "8" replaces the fixture's "7".
        push.putString(Configuration.SERVER_TAG, "8");
        push.putString(Configuration.CONFIG_FOR_DISABLED_REGION, "{}");
        push.putString(Configuration.SERVER_LIST, "{\"generalServers\":[{\"countryCode\":\"GB\",\"premium\":false,"
                + "\"ipListString\":\"gb.example:443\"}]}");
        // setupService creates the message service, and onMessageReceived handles the
        // RemoteMessage built from the bundle; the single free GB entry becomes the selection once
        // the looper runs.
        Robolectric.setupService(FireBaseMessageReciever.class).onMessageReceived(new RemoteMessage(push));
        main.idle(Duration.ofMillis(100));
        assertEquals("United Kingdom", text(screen, R.id.tv_selected_country));
        assertEquals(R.drawable.flag_gb, imageResource(screen.findViewById(R.id.img_selected_country)));
    }

    @Test
    public void aDisconnectAsksForAReviewOnlyAfterEnoughDataAndNotAgainSoon() throws Exception {
        MainScreen main = new MainScreen(UI_MODE_TYPE_NORMAL, Configuration.ENABLE_ASK_REVIEW, true,
                Configuration.MINIMUM_APP_EXPERIENCE, 0, Configuration.MINIMUM_DATA_TO_HAPPY, 1);
        main.open();
        long[] askedAfter = new long[3];
        // Review asking is on, with a minimum experience of 0 and a data threshold of 1; the three
        // sessions download 500,000, then 2,000,000 twice.
        long[] downloaded = {500_000, 2_000_000, 2_000_000};
        for (int session = 0; session < 3; session++) {
            main.click(R.id.lyt_connect_btn);
            main.runEngine();
            // Reports byte counts as the engine would, between the connect tap and the disconnect
            // tap.
            VpnStatus.updateByteCount(downloaded[session], 1000, downloaded[session], 1000);
            main.click(R.id.lyt_connect_btn);
            askedAfter[session] = Storage.getInstance().getReviewAskedTime();
        }
        // Session 0 stays below the threshold, so no ask time is stored. Session 1 stores one.
        // Session 2 also crosses the threshold, but the stored time is unchanged, so no new ask
        // follows so soon.
        assertEquals(0, askedAfter[0]);
        assertTrue(askedAfter[1] > 0);
        assertEquals(askedAfter[1], askedAfter[2]);
    }

    @Test
    public void aPromotionalUserIsOnBoardedOnceInItsTimeoutAndSeesNoValidity() throws Exception {
        MainScreen main = new MainScreen(UI_MODE_TYPE_NORMAL, Configuration.IS_PROMOTIONAL_USER, true);
        ExecutorActivity screen = main.open();
        // A promotional user sees no validity block, though the layout keeps its space because it
        // is INVISIBLE.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.lyt_validity).getVisibility());
        // Runs the onboarding activity that the first open started, using the intent it was
        // started with.
        Robolectric.buildActivity(OnBoardUIActivity.class, main.nextActivity(OnBoardUIActivity.class)).setup();

        main.open();
        // A second open of the main screen starts no further onboarding.
        assertNull(main.nextActivity(OnBoardUIActivity.class));
    }
}
