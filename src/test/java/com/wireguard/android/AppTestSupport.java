package com.wireguard.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.wireguard.android.app.activity.CoreActivity;
import com.wireguard.android.app.remoteconfig.RCFetcher;
import com.wireguard.android.app.remoteconfig.RCValues;
import com.wireguard.android.app.servers.ServerConfigManager;
import com.wireguard.android.app.utils.VPNMonitor;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs the WireGuard flavour's jobs under Robolectric, one fresh process state per test. */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    /** The app's singletons outlive a test in Robolectric's sandbox: start each test as a new process. */
    public static void newProcess() throws ReflectiveOperationException {
        CoreActivity.Companion.setAppInitialized(false);
        reset(ServerConfigManager.class, new ServerConfigManager());
        reset(VPNMonitor.class, null);
    }

    private static void reset(Class<?> type, Object value) throws ReflectiveOperationException {
        Field instance = type.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, value);
    }

    /** A remote config value as a fetch would bring it (Firebase's server cannot be had). */
    public static void rc(String key, Object value) {
        RCValues.Companion.setDefaults(key, value);
        Task<Void> task = RCFetcher.Companion.getRC().setDefaultsAsync(RCValues.Companion.getDefaults());
        waitFor(task::isComplete);
    }

    public static void waitFor(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
