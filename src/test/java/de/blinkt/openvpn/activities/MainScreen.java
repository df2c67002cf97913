package de.blinkt.openvpn.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.MitavioRemoteConfig;
import com.google.firebase.remoteconfig.RemoteConfig;
import com.lanbeto.ads.mediation.MediationManager;
import com.mitavio.servers.ServerConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import de.blinkt.openvpn.Configuration;
import de.blinkt.openvpn.FreshInstall;
import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.R;
import de.blinkt.openvpn.Storage;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;

/**
 * The main screen as a user with an hour of rewarded access reaches it (the tests begin behind the
 * licence check): a fresh install whose remote config serves its defaults, with the given values
 * (a server list as plain JSON) among them, and the VPN engine, which the system binds and starts.
 */
final class MainScreen {
    static final String SERVERS = "{\"generalServers\":["
            + "{\"countryCode\":\"DE\",\"premium\":false,\"ipListString\":\"de1.example:443,de2.example:443\"},"
            + "{\"countryCode\":\"US\",\"premium\":true,\"ipListString\":\"us.example:443\"}],"
            + "\"gamingServers\":[{\"countryCode\":\"GB\",\"premium\":false,\"ipListString\":\"gb.example:443\"}],"
            + "\"streamingServers\":[{\"countryCode\":\"US\",\"premium\":false,\"ipListString\":\"us.example:443\"},"
            + "{\"countryCode\":\"GB\",\"premium\":false,\"ipListString\":\"gb.example:443\"}]}";
    final Application app = RuntimeEnvironment.getApplication();
    final OpenVPNService engine = Robolectric.buildService(OpenVPNService.class).create().get();
    ExecutorActivity screen;
    ActivityController<ExecutorActivity> controller;

    /** key, value, key, value... of remote config defaults besides the server list. */
    MainScreen(int uiModeType, Object... remoteConfig) throws Exception {
        // the config bucket answers with no values of its own, so the defaults are served
        FreshInstall.start(uiModeType, FreshInstall.bucket("{\"kanda_mrugam\":{}}"));
        Configuration.shouldDisableFirebase(true);
        ExecutorActivity.CURRENT_STATUS = ExecutorActivity.STATUS.DISCONNECTED;
        MediationManager.startMediation("{}");
        Storage.getInstance().setAuthMode(AuthMonitor.AUTH_MODE_ADS);
        Storage.getInstance().setRewardedValidity(System.currentTimeMillis() + 3_600_000);
        Map<String, Object> defaults = new HashMap<>(Configuration.getConfigDefaults());
        defaults.put(Configuration.SERVER_LIST, SERVERS);
        defaults.put(Configuration.SERVER_TAG, "7");
        for (int i = 0; i < remoteConfig.length; i += 2) defaults.put((String) remoteConfig[i], remoteConfig[i + 1]);
        RemoteConfig.getInstance();
        MitavioRemoteConfig.getInstance().setDefaultsAsync(defaults);
        // the system binds the engine's service for the app
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class),
                engine.onBind(new Intent(OpenVPNService.START_SERVICE)));
    }

    /** Opens the screen and waits for its first start's profile import and server selection. */
    ExecutorActivity open() throws InterruptedException {
        return open(Robolectric.buildActivity(ExecutorActivity.class));
    }

    ExecutorActivity open(ActivityController<ExecutorActivity> controller) throws InterruptedException {
        this.controller = controller;
        // the launch screen and the landing page build the server list from remote config first
        FirebaseRemoteConfig remoteConfig = Configuration.getRemoteConfig();
        ServerConfig.getInstance().buildConfig(remoteConfig.getString(Configuration.SERVER_LIST), remoteConfig.getString("debug_servers"),
                remoteConfig.getString(Configuration.SERVER_TAG), remoteConfig.getString(Configuration.CONFIG_FOR_DISABLED_REGION));
        screen = controller.setup().get();
        View refresh = screen.findViewById(R.id.btn_refresh);
        FreshInstall.runUntil(() -> refresh.isEnabled() && !ProfileManager.getInstance(app).getProfiles().isEmpty(), 30);
        idle(Duration.ofMillis(500));
        return screen;
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        idle(Duration.ofMillis(100));
    }

    /** The engine as the system runs it: LaunchVPN, then the service with the profile it names. */
    Intent runEngine() {
        Intent launch = nextActivity(LaunchVPN.class);
        LaunchVPN launchVpn = Robolectric.buildActivity(LaunchVPN.class, launch).create().get();
        // the user gives the device's VPN consent
        shadowOf(launchVpn).receiveResult(shadowOf(launchVpn).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        Intent start;
        // the service's binds are among the started services too
        do start = shadowOf(app).getNextStartedService();
        while (!start.hasExtra(LaunchVPN.EXTRA_KEY));
        engine.onStartCommand(start, 0, 1);
        idle(Duration.ofSeconds(2));
        return launch;
    }

    /** The next activity of the type the app started, or null. */
    Intent nextActivity(Class<?> type) {
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) return next;
        }
        return null;
    }

    static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
