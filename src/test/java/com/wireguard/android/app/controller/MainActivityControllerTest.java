/*
 * Drives MainActivity's connect button end to end under Robolectric. Each test resets the process
 * state, starts a ConfigApiServer on a free port and points the app_server_generate_config_url
 * remote config value at it, so connecting asks that local server for the tunnel config. The tests
 * cover connecting and disconnecting, the proxy path, the session limit, WGService's watch loop,
 * the ad cache on resume, the welcome ad, the help button and connecting with no server list.
 * Robolectric does not run the services the app starts, so startedService takes a service's queued
 * start intent and the test builds the service from it.
 */
package com.wireguard.android.app.controller;

import static com.wireguard.android.AppTestSupport.rc;
import static com.wireguard.android.AppTestSupport.text;
import static com.wireguard.android.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.view.View;

import com.lanbeto.ads.ReadyAd;
import com.lanbeto.ads.display.AdPlacement;
import com.lanbeto.ads.display.DisplayManager;
import com.lanbeto.ads.mediation.MediationManager;
import com.lanbeto.ads.mediation.MediationRegistry;
import com.torvovex.ProxyServer;
import com.torvovex.ProxyService;
import com.wireguard.android.AppTestSupport;
import com.wireguard.android.R;
import com.wireguard.android.app.activity.LaunchActivity;
import com.wireguard.android.app.activity.MainActivity;
import com.wireguard.android.app.service.WGService;
import com.wireguard.android.app.utils.Storage;
import com.wireguard.android.app.utils.VPNMonitor;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.android.configapi.ConfigApiServer;
import com.wireguard.android.model.ObservableTunnel;
import com.wireguard.config.Config;
import com.wireguard.config.Peer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityControllerTest {
    private static final String SERVERS = "{\"serverTag\":1,\"servers\":[{\"endpoint\":\"127.0.0.1:51820\",\"version\":1}]}";
    private final Application app = RuntimeEnvironment.getApplication();
    private ConfigApiServer api;
    private ActivityController<MainActivity> screen;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.newProcess();
        // Mediation is started with an empty JSON config before MainActivity is set up.
        MediationManager.startMediation("{}");
        // Port 0 lets the system pick a free port; getPort supplies it to the config URL below.
        api = new ConfigApiServer(0);
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        activity = screen.get();
        rc("app_server_generate_config_url", "http://{{endpoint}}:" + api.getPort() + "/globalApiGetConfig");
    }

    @After
    public void tearDown() throws Exception {
        // Closes the config API server so its port is released before the next test starts
        // another.
        api.close();
    }

    @Test
    public void tapConnectsThroughTheConfigApiAndTapAgainDisconnects() throws Exception {
        rc("app_server_config", SERVERS);
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(11)); // the welcome ad stops waiting for one
        MediationRegistry.getInstance().register(new ReadyAd(true));
        assertEquals("Tap to Connect", text(activity, R.id.vpn_text));

        activity.findViewById(R.id.vpn_connect_outer).performClick();
        // the first connect asks for the VPN permission
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent permission = shadowOf(activity).getNextStartedActivityForResult().intent;
        // With a null prepare result VpnService.prepare reports the permission as held, so once
        // RESULT_OK is delivered the connect goes on without asking again.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(permission, Activity.RESULT_OK, null);
        waitFor(() -> text(activity, R.id.vpn_text).equals("Connection Secured"));

        assertEquals("vpnConnected", DisplayManager.getInstance().getLastShownFullScreenPlacement().getPlacementName());
        ObservableTunnel tunnel = VPNMonitor.Companion.getInstance().getActiveTunnel();
        assertEquals("SPL_VPN", tunnel.getName());
        assertEquals(Tunnel.State.UP, tunnel.getState());
        Config config = tunnel.getConfig();
        Peer peer = config.getPeers().get(0);
        assertEquals("127.0.0.1:51820", peer.getEndpoint().get().toString());
        // The peer's public key equals the local server's, showing that the tunnel config came
        // from ConfigApiServer.
        assertEquals(api.getPublicKey(), peer.getPublicKey().toBase64());
        assertEquals("[10.66.0.2/32]", config.getInterface().getAddresses().toString());

        Intent started = startedService(app, WGService.class);
        // startCommand(0, 1) passes no flags and start id 1, as the system would for a first
        // start.
        ServiceController<WGService> service = Robolectric.buildService(WGService.class, started).create().startCommand(0, 1);
        // title() is null until the service goes to the foreground, so this waits for its first
        // notification titled "Active.".
        waitFor(() -> "Active.".equals(title(service.get())));
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // Speeds and totals both read zero in each direction because no traffic has passed through
        // the tunnel.
        assertEquals("\u2193 0 B/s 0 B   \u2191 0 B/s 0 B", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(R.id.vpn_connect_outer).performClick();
        waitFor(() -> text(activity, R.id.vpn_text).equals("Tap to Connect"));
        assertEquals(Tunnel.State.DOWN, tunnel.getState());
        // Disconnecting stops WGService, and the application's shadow records that stop.
        assertEquals(WGService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void withTheProxyTheTunnelGoesThroughItToTheServer() throws Exception {
        rc("app_server_config", SERVERS);
        rc("enable_proxy", true);
        // A loopback listener on port 80 with a backlog of 1 receives what the proxy sends;
        // try-with-resources closes it even when an assertion fails.
        try (ServerSocket server = new ServerSocket(80, 1, InetAddress.getLoopbackAddress())) {
            ShadowVpnService.setPrepareResult(null);
            activity.findViewById(R.id.vpn_connect_outer).performClick();
            waitFor(() -> text(activity, R.id.vpn_text).equals("Connection Secured"));
            Config config = VPNMonitor.Companion.getInstance().getActiveTunnel().getConfig();
            // With the proxy enabled, the peer endpoint becomes the local proxy port 5657 instead
            // of the server's 51820.
            assertEquals("127.0.0.1:5657", config.getPeers().get(0).getEndpoint().get().toString());

            Intent proxy = startedService(app, ProxyService.class);
            Robolectric.buildService(ProxyService.class, proxy).create().startCommand(0, 1);
            // accept() waits at most 10 s, then throws SocketTimeoutException and fails the test.
            server.setSoTimeout(10000);
            try (Socket relay = server.accept()) {
                assertEquals("GET / HTTP/1.1", new BufferedReader(new InputStreamReader(relay.getInputStream())).readLine());
            }

            shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
            activity.findViewById(R.id.vpn_connect_outer).performClick();
            waitFor(() -> text(activity, R.id.vpn_text).equals("Tap to Connect"));
            // The proxy is stopped through another start intent carrying action "stop_service",
            // delivered with start id 2.
            Intent stop = startedService(app, ProxyService.class);
            assertEquals("stop_service", stop.getStringExtra("action"));
            Robolectric.buildService(ProxyService.class, stop).create().startCommand(0, 2);
            // Once the stop command has run, ProxyServer has no instance left.
            assertNull(ProxyServer.getInstance());
        }
    }

    @Test
    public void theSessionLimitStopsTheTunnel() {
        rc("app_server_config", SERVERS);
        // A session limit of 0 is already over once the service checks it.
        rc("app_max_session_time", 0);
        ShadowVpnService.setPrepareResult(null);
        activity.findViewById(R.id.vpn_connect_outer).performClick();
        waitFor(() -> text(activity, R.id.vpn_text).equals("Connection Secured"));
        ObservableTunnel tunnel = VPNMonitor.Companion.getInstance().getActiveTunnel();

        // The session is only ended once WGService runs, so this build is what sends the screen
        // back to "Tap to Connect".
        Robolectric.buildService(WGService.class, startedService(app, WGService.class)).create().startCommand(0, 1);
        waitFor(() -> text(activity, R.id.vpn_text).equals("Tap to Connect"));
        assertEquals(Tunnel.State.DOWN, tunnel.getState());
        assertEquals(WGService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void aServiceStartedTwiceWatchesOnceAndStopsWatchingAtDestroy() throws Exception {
        // Watch threads from other services in this JVM are counted first; for example, with 0
        // already running the count must be 1 after the starts and 0 again after destroy.
        long others = watchLoops();
        WGService.Companion.startService(app, System.currentTimeMillis());
        ServiceController<WGService> service = Robolectric.buildService(WGService.class, startedService(app, WGService.class))
                .create().startCommand(0, 1).startCommand(0, 2);
        // Half a second lets the loop's thread reach watch before the threads are counted.
        Thread.sleep(500);
        assertEquals(others + 1, watchLoops());
        service.destroy();
        Thread.sleep(5500); // the pass under way ends
        assertEquals(others, watchLoops());
    }

    /** The service's watch loops now running (each pass runs on a fresh thread). */
    private static long watchLoops() {
        // A thread counts once if any frame in its stack is WGService.watch, however deep it sits.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack).anyMatch(frame ->
                frame.getClassName().equals(WGService.class.getName()) && frame.getMethodName().equals("watch"))).count();
    }

    @Test
    public void anExpiredAdCacheOnResumeReopensTheLauncher() {
        // updateAdCache stamps the ad cache session as now, so a resume right after must not
        // reopen the launcher.
        Storage.Companion.getInstance().updateAdCache();
        shadowOf(app).clearNextStartedActivities();
        screen.pause().resume();
        assertNull(shadowOf(app).getNextStartedActivity());

        // The stamp is set 61 minutes back (now minus 3,660,000 ms) directly in the app's
        // preferences, and commit writes it synchronously so the next resume reads it.
        app.getSharedPreferences("s_p_l_v_p_n", 0).edit()
                .putLong("AD_CACHE_SESSION", System.currentTimeMillis() - 61 * 60 * 1000).commit();
        screen.pause().resume();
        assertEquals(LaunchActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theWelcomeAdGoesToTheAdLayer() {
        // the screen's welcome placement waits up to 10 s for an ad
        MediationRegistry.getInstance().register(new ReadyAd(true));
        // The last shown placement is kept by reference so that the wait below ends once any new
        // placement has been shown.
        AdPlacement before = DisplayManager.getInstance().getLastShownFullScreenPlacement();
        waitFor(() -> DisplayManager.getInstance().getLastShownFullScreenPlacement() != before);
        assertEquals("welcomeAd", DisplayManager.getInstance().getLastShownFullScreenPlacement().getPlacementName());
    }

    @Test
    public void helpShowsOnlyWithAWhatsAppContactAndOpensIt() {
        // With no support contact in remote config the help section is GONE.
        assertEquals(View.GONE, activity.findViewById(R.id.lyt_help).getVisibility());

        rc("spl_whatsapp_support_contact", "15551234567");
        // A new screen is set up after the contact is set, and it shows the help section.
        MainActivity withContact = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, withContact.findViewById(R.id.lyt_help).getVisibility());
        shadowOf(app).clearNextStartedActivities();
        withContact.findViewById(R.id.btn_support).performClick();
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        // The chat link is the fixed wa.me prefix followed by the configured number.
        assertEquals("https://wa.me/15551234567", chat.getDataString());
    }

    private static Intent startedService(Application app, Class<?> type) {
        // getNextStartedService removes intents in start order, so intents for other services
        // before the match are dropped; an empty queue ends the loop with an AssertionError.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(type.getName())) return intent;
        }
        throw new AssertionError(type.getName() + " not started");
    }

    @Test
    public void withNoServerTheConfigFailsToUpdate() {
        // No app_server_config is set here, so the tap ends on "Config failed to update".
        activity.findViewById(R.id.vpn_connect_outer).performClick();
        waitFor(() -> text(activity, R.id.vpn_text).equals("Config failed to update"));
    }

    private static String title(WGService service) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Returns null before any foreground notification so that waitFor can keep polling without
        // a NullPointerException.
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }
}
