/*
 * Feeds FCM data pushes to FireBaseMessageReciever and checks what each push changes. Each test
 * first calls FreshInstall.start, so it gets reset singletons and local config servers. push()
 * turns key/value pairs into a RemoteMessage, hands it to a freshly set-up service, then runs the
 * main looper for about a second so posted work and broadcasts take effect. The tests cover server
 * list pushes gated on the server tag, key auth pushes reaching an open LoginActivity, and promo
 * pushes that are shown and then cancelled.
 */
package de.blinkt.openvpn;

import static android.content.res.Configuration.UI_MODE_TYPE_NORMAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.mitavio.helper.Utils;
import com.mitavio.promotions.PromoManager;
import com.mitavio.servers.ServerConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

import de.blinkt.openvpn.activities.AuthMonitor;
import de.blinkt.openvpn.activities.LoginActivity;

/** The data pushes FCM hands to FireBaseMessageReciever. */
@RunWith(RobolectricTestRunner.class)
public class FireBaseMessageRecieverTest {

    /**
     * Builds a one-entry general server list; for example "DE" gives countryCode DE and
     * ipListString de.vpn.example:443, and that set is later read back as "general_DE".
     */
    private static String servers(String countryCode) {
        return "{\"generalServers\":[{\"countryCode\":\"" + countryCode + "\",\"premium\":false,"
                + "\"ipListString\":\"" + countryCode.toLowerCase() + ".vpn.example:443\"}]}";
    }

    private static void push(Application app, String... keyValues) throws InterruptedException {
        Bundle data = new Bundle();
        // Arguments are read as key, value pairs; an odd count makes the last key's value read
        // throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2) data.putString(keyValues[i], keyValues[i + 1]);
        Robolectric.setupService(FireBaseMessageReciever.class).onMessageReceived(new RemoteMessage(data));
        // The condition never holds, so runUntil simply runs 4 ticks of 250 ms each: one second of
        // looper time and real time.
        FreshInstall.runUntil(() -> false, 1);
    }

    /**
     * The shadow keeps every broadcast sent since the app started, so the list is filtered down to
     * the given action.
     */
    private static List<Intent> broadcasts(Application app, String action) {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> action.equals(intent.getAction())).collect(Collectors.toList());
    }

    @Test
    public void onlyANewerServerTagReplacesTheServersAndTellsTheScreen() throws Exception {
        Application app = FreshInstall.start(UI_MODE_TYPE_NORMAL);
        ServerConfig config = ServerConfig.getInstance();
        // buildConfig sets the current tag to 5 and selects general_DE, the baseline the pushes
        // are compared with.
        config.buildConfig(servers("DE"), "", "5", "{}");
        assertEquals("general_DE", config.getSelectedServerLocationSet().getId());

        // A push with the same tag 5 changes neither the selected set nor the tag, and sends no
        // broadcast.
        push(app, Configuration.SERVER_TAG, "5", Configuration.SERVER_LIST, servers("FR"),
                Configuration.CONFIG_FOR_DISABLED_REGION, "{}");
        assertEquals("general_DE", config.getSelectedServerLocationSet().getId());
        assertEquals(5, config.getCurrentServerTag());
        assertTrue(broadcasts(app, Configuration.BROADCAST_SERVER_UPDATE_BY_PUSH).isEmpty());

        // Tag 6 is above 5, so the FR list replaces the DE one and a single update broadcast names
        // the "general" group.
        push(app, Configuration.SERVER_TAG, "6", Configuration.SERVER_LIST, servers("FR"),
                Configuration.CONFIG_FOR_DISABLED_REGION, "{}");
        assertEquals("general_FR", config.getSelectedServerLocationSet().getId());
        assertEquals("fr.vpn.example:443", config.getSelectedServerLocationSet().getIpListString());
        assertEquals(6, config.getCurrentServerTag());
        List<Intent> updates = broadcasts(app, Configuration.BROADCAST_SERVER_UPDATE_BY_PUSH);
        assertEquals(1, updates.size());
        assertEquals("general", updates.get(0).getStringExtra(Configuration.SERVER_GROUP_NAME));
    }

    @Test
    public void aKeyIsStoredOnlyFromASuccessfulAuthPush() throws Exception {
        Application app = FreshInstall.start(UI_MODE_TYPE_NORMAL);
        Storage storage = Storage.getInstance();
        // LoginActivity is open so that the auth results show up on it: the failure reason in its
        // status text, and the success result finishing it.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // A failed auth push sets the invalid auth mode and shows the pushed reason, and the login
        // screen stays open.
        push(app, "authSuccess", "false", "loginFailureReason", "This key has expired.");
        assertEquals(AuthMonitor.AUTH_MODE_INVALID, storage.getAuthMode());
        assertFalse(Utils.isKeyAuthenticated(app));
        assertEquals("This key has expired.",
                ((android.widget.TextView) login.findViewById(R.id.tv_login_status)).getText().toString());
        assertFalse(login.isFinishing());

        push(app, "authSuccess", "true", "remainingValidity", "86400000", "key", "KEY-1234");
        assertEquals(AuthMonitor.AUTH_MODE_KEY, storage.getAuthMode());
        assertTrue(Utils.isKeyAuthenticated(app));
        // remainingValidity is 86,400,000 ms, one day, so validity must lie past now plus
        // 86,000,000, which leaves 400 s of slack.
        assertTrue(storage.getKeyValidity() > System.currentTimeMillis() + 86_000_000);
        assertEquals("KEY-1234", storage.secretKey());
        assertTrue(login.isFinishing());
        // A successful push finishes LoginActivity with RESULT_ACTIVATED.
        assertEquals(LoginActivity.RESULT_ACTIVATED, shadowOf(login).getResultCode());
    }

    @Test
    public void aPromoPushIsShownAndKeptAsTheRecentPromo() throws Exception {
        Application app = FreshInstall.start(UI_MODE_TYPE_NORMAL);
        // valid_till is in seconds: the current time divided by 1000 plus 86,400 is one day ahead.
        long tomorrow = System.currentTimeMillis() / 1000 + 86_400;
        push(app, "title", "Premium at half price", "message", "Only today", "type", "promo",
                "promo_id", "p1", "valid_till", String.valueOf(tomorrow));

        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Premium at half price", shadowOf(shown.get(0)).getContentTitle().toString());
        assertNotNull(PromoManager.getInstance().getRecentPromo());

        // cancel_promo carrying the same id "p1" clears the recent promo.
        push(app, "cancel_promo", "p1");
        assertNull(PromoManager.getInstance().getRecentPromo());
    }
}
