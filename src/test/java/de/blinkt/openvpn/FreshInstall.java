package de.blinkt.openvpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.google.firebase.remoteconfig.FirebaseRCInternalListener;
import com.google.firebase.remoteconfig.MitavioRemoteConfig;
import com.google.firebase.remoteconfig.RCFetcher;
import com.google.firebase.remoteconfig.RemoteConfig;
import com.lanbeto.ads.config.HttpConfigSource;
import com.lanbeto.ads.mediation.MediationManager;
import com.mitavio.ads.SplPlacementManager;
import com.mitavio.subscription.SubscriptionManager;

import androidx.work.impl.WorkManagerImpl;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collection;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;
import servers.LocalServers;

/**
 * A test's app as on a fresh install on a device: the OpenVPN flavour's singletons (the VPN
 * engine's too) are made again for this test's application, the device has an ANDROID_ID, a UI
 * mode and the app's process, and the config bucket, key server and ad config server
 * (stubs/servers) run on this machine, reached through the app's settings.
 */
public final class FreshInstall {
    public static LocalServers servers;
    private static boolean adConfigTaken;

    /** With the config bucket of stubs/servers. */
    public static Application start(int uiModeType) throws Exception {
        return start(uiModeType, new File("stubs/servers"));
    }

    public static Application start(int uiModeType, File bucketRoot) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e2b3c4d5e6f70");
        ShadowApplication.setProcessName(app.getPackageName());
        app.getApplicationInfo().processName = app.getPackageName();
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(uiModeType);
        Storage.setStorage(null);
        // the last test's remote config finishes its fetches, then fetches nothing more (its worker
        // thread keeps waiting) and no late answer of it switches this test's off Firebase
        RemoteConfig last = (RemoteConfig) field(RemoteConfig.class, "instance").get(null);
        if (last != null) {
            Collection<?> requests = (Collection<?>) field(RemoteConfig.class, "queue").get(last);
            do {
                AtomicBoolean idle = new AtomicBoolean();
                last.fetchConfig(task -> idle.set(true));
                runUntil(idle::get, 30);
            } while (!requests.isEmpty());
            field(RemoteConfig.class, "isFirebaseEverSuccess").set(last, true);
            field(RemoteConfig.class, "queue").set(last, new LinkedBlockingQueue<FirebaseRCInternalListener>() {
                @Override
                public boolean add(FirebaseRCInternalListener request) {
                    return true;
                }
            });
            shadowOf(app).clearNextStartedActivities();
        }
        RemoteConfig.setRemoteConfig(null);
        MitavioRemoteConfig fallback = MitavioRemoteConfig.getInstance();
        field(MitavioRemoteConfig.class, "rcFetcher").set(fallback, new RCFetcher());
        field(MitavioRemoteConfig.class, "commonConfig").set(fallback, null);
        Configuration.shouldDisableFirebase(false);
        Configuration.setContext(app);
        Configuration.activityContext = null;
        ((Collection<?>) field(Configuration.class, "listeners").get(null)).clear();
        field(SplPlacementManager.class, "authenticator").set(SplPlacementManager.getInstance(), null);
        SubscriptionManager.INSTANCE.setBillingClient(null);
        WorkManagerImpl.setDelegate(null);
        field(ProfileManager.class, "instance").set(null, null);
        ((Collection<?>) field(VpnStatus.class, "stateListeners").get(null)).clear();
        ((Collection<?>) field(VpnStatus.class, "byteCountListeners").get(null)).clear();
        field(VpnStatus.class, "lastLevel").set(null, ConnectionStatus.LEVEL_NOTCONNECTED);
        if (servers != null) servers.stop();
        servers = new LocalServers(bucketRoot);
        Storage.getInstance().setCustom(RCFetcher.S3_ENDPOINT, servers.address());
        Storage.getInstance().setCustom(HttpConfigSource.CONFIG_ENDPOINT, servers.address());
        // the ad library boots once a process (at this sandbox's first Application) and tries its
        // config servers until one answers: it takes the local config before the test goes on,
        // mediation starting then or, with no activity yet, when the first one resumes
        Field skipped = field(MediationManager.class, "skippedConfig");
        if (!adConfigTaken) adConfigTaken = runUntil(() -> MediationManager.getInstance() != null
                && "local-1".equals(MediationManager.getInstance().getReportingContext()) || get(skipped) != null, 30);
        return app;
    }

    /** A config bucket holding data.json with the given text. */
    public static File bucket(String dataJson) throws IOException {
        File root = Files.createTempDirectory("bucket").toFile();
        new File(root, "wgd-config").mkdirs();
        Files.write(new File(root, "wgd-config/data.json").toPath(), dataJson.getBytes());
        return root;
    }

    /** Runs the main looper and waits, as a device does, until the condition holds. */
    public static boolean runUntil(BooleanSupplier condition, int seconds) throws InterruptedException {
        for (int tick = 0; tick < seconds * 4; tick++) {
            if (condition.getAsBoolean()) return true;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(250);
        }
        return condition.getAsBoolean();
    }

    /** The next activity the app starts, within the given seconds. */
    public static Intent nextActivity(int seconds) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        runUntil(() -> shadowOf(app).peekNextStartedActivity() != null, seconds);
        return shadowOf(app).getNextStartedActivity();
    }

    /** The class name of the screen an intent starts, or null. */
    public static String screen(Intent intent) {
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static Object get(Field staticField) {
        try {
            return staticField.get(null);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
