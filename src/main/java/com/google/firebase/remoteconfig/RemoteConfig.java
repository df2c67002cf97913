/*
 * Gives the app a single source of remote config values, using Firebase Remote Config or the
 * MitavioRemoteConfig fallback. The constructor picks the source, applies defaults and queues a
 * first fetch that calls Configuration.onConfigReady when it finishes. getInstance starts one
 * worker thread. That thread takes queued requests one at a time, starts fetchAndActivate and
 * waits up to 4 seconds for the completion callback to mark the request done. On a timeout or an
 * early failure it switches to the fallback and queues the request again. After 120 seconds on the
 * fallback, the next fetch switches back to Firebase. The static getters fall back to the defaults
 * map when a lookup fails.
 */
package com.google.firebase.remoteconfig;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mitavio.analytics.Events;
import com.mitavio.helper.Utils;

import de.blinkt.openvpn.Configuration;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Single entry point for remote config values. One worker thread runs queued fetch requests one at
 * a time and switches between Firebase and the MitavioRemoteConfig fallback.
 */
public class RemoteConfig implements Runnable {
    /**
     * Set once a fetch succeeds on an instance other than the fallback. After that, failed fetches
     * no longer switch to the fallback in the completion callback.
     */
    private boolean isFirebaseEverSuccess = false;
    /**
     * getInstance creates this once and starts its worker thread. setRemoteConfig can replace it
     * without starting any thread.
     */
    private static RemoteConfig instance;
    private FirebaseRemoteConfig firebaseRemoteConfig;
    /**
     * The Firebase instance captured at construction. It stays null when Firebase was disabled
     * then, which leaves resetRemoteConfig with nothing to switch back to.
     */
    private FirebaseRemoteConfig originalFirebaseRc;
    /**
     * Pending fetch requests, which worker drains in arrival order. The constructor sets the
     * capacity to 500.
     */
    private BlockingQueue<FirebaseRCInternalListener> queue;
    /**
     * Time of the latest switch to the fallback; shouldResetFirebase measures its 120-second
     * window from here.
     */
    private long lastResetTime = System.currentTimeMillis();

    /**
     * Uses double-checked creation. Only the call that actually creates the instance starts a
     * worker thread.
     */
    public static RemoteConfig getInstance() {
        if (instance != null) {
            return instance;
        }

        synchronized (RemoteConfig.class) {
            if (instance != null) {
                return instance;
            }
            instance = new RemoteConfig();
            // The constructor has already queued the first fetch, so that request is waiting when
            // the thread's run begins.
            new Thread(instance).start();
            return instance;
        }
    }

    public static void setRemoteConfig(RemoteConfig config) {
        instance = config;
    }

    public RemoteConfig() {
        if (Configuration.isFirebaseDisabled()) {
            firebaseRemoteConfig = MitavioRemoteConfig.getInstance();
            lastResetTime = System.currentTimeMillis();
        } else {
            // Both fields hold the same object, and that identity is how shouldResetFirebase tells
            // that the fallback is not in use.
            originalFirebaseRc =  firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            FirebaseRemoteConfigSettings configSettings = getConfigSettings(Configuration.getCurrentContext());
            firebaseRemoteConfig.setConfigSettingsAsync(configSettings);
            addOnConfigChangeListener();
        }

        // Defaults go to whichever instance was chosen. The static getters read the same map
        // directly when a lookup throws.
        firebaseRemoteConfig.setDefaultsAsync(Configuration.getConfigDefaults());
        queue = new ArrayBlockingQueue<>(500);
        // This request runs only once the worker thread takes it. A timeout or an early failure
        // may queue it again before onConfigReady is called.
        fetchConfig(new OnCompleteListener() {
            @Override
            public void onComplete(@NonNull Task task) {
                Configuration.onConfigReady();
            }
        });
    }
    public FirebaseRemoteConfig getFirebaseRemoteConfig() {
        return firebaseRemoteConfig;
    }
    /**
     * Switches back to the Firebase instance captured in the constructor. With Firebase disabled
     * at construction there is none, and the fallback stays.
     */
    public void resetRemoteConfig() {
        if (originalFirebaseRc != null && originalFirebaseRc != firebaseRemoteConfig) {
            firebaseRemoteConfig = originalFirebaseRc;
        }
    }
    /**
     * The listener is registered on the Firebase instance. The callback activates whatever the
     * field holds when the update arrives, which may be the fallback by then.
     */
    private void addOnConfigChangeListener() {
        firebaseRemoteConfig.addOnConfigUpdateListener(new ConfigUpdateListener() {
            @Override
            public void onUpdate(ConfigUpdate configUpdate) {
                Log.w("firebase", "Config updated");
                firebaseRemoteConfig.activate().addOnCompleteListener(task ->
                        System.out.println("firebase realtime updated: " + configUpdate.getUpdatedKeys()));
            }

            @Override
            public void onError(@NonNull FirebaseRemoteConfigException error) {
                Log.w("firebase", "Config update error with code: " + error.getCode(), error);
            }
        });
    }

    /**
     * Only enqueues the request. ArrayBlockingQueue.add throws IllegalStateException when 500
     * requests are already pending.
     */
    public void fetchConfig(final OnCompleteListener listener){
        queue.add(new FirebaseRCInternalListener(listener));
    }

    /**
     * Holding the request's monitor while the fetch starts means the callback's synchronized
     * notify cannot run before wait releases the monitor, so the signal cannot be lost.
     */
    protected synchronized void worker() throws InterruptedException {
        while (true) {
            FirebaseRCInternalListener listener = queue.take();
            synchronized (listener){
                fetchRemoteConfig(listener);
                // Returns on notify or after 4000 ms. The completed flag tells which case
                // happened.
                listener.wait(4000);
                // Fetch timed out: fall back to the local config and retry
                if (!listener.isCompleted()) {
                    // Marking the request aborted makes a late callback return without calling the
                    // caller's listener, so only the retry reports back.
                    listener.setAborted(true);
                    firebaseRemoteConfig = MitavioRemoteConfig.getInstance();
                    lastResetTime = System.currentTimeMillis();
                    // A fresh wrapper gives the retry clean completed and aborted flags, and the
                    // retry runs on the fallback.
                    queue.add(new FirebaseRCInternalListener(listener.getOnCompleteListener()));
                }
            }
        }
    }


    /**
     * Starts one fetchAndActivate on the current instance. The attached callback either forwards
     * the result, retries on the fallback, shows an error dialog, or ignores the result once the
     * request is aborted.
     */
    protected Task fetchRemoteConfig(FirebaseRCInternalListener thierListener) {
        // For example, after switching to the fallback at 0 s, a fetch at 130 s switches back,
        // while one at exactly 120 s stays on the fallback.
        if (shouldResetFirebase()) {
            resetRemoteConfig();
        }
        Log.d("firebase", "SPL using "+firebaseRemoteConfig.getClass().getName());
        OnCompleteListener completeListener = new OnCompleteListener() {
            @Override
            public void onComplete(@NonNull Task task) {
                // A callback that arrives after the 4-second timeout stops here without setting
                // completed, because the worker has already moved on.
                if (thierListener.isAborted()) {
                    return;
                }
                if (task.isSuccessful()) {
                    if (!(firebaseRemoteConfig instanceof MitavioRemoteConfig)) {
                        isFirebaseEverSuccess = true;
                    }
                    thierListener.getOnCompleteListener().onComplete(task);
                } else if (!isFirebaseEverSuccess && !Configuration.isFirebaseDisabled()) {
                    Configuration.shouldDisableFirebase(true);
                    firebaseRemoteConfig = MitavioRemoteConfig.getInstance();
                    lastResetTime = System.currentTimeMillis();
                    fetchConfig(thierListener.getOnCompleteListener());
                } else if (!hasCachedValues()){
                    handleNoInternet(task.getException());
                    return;
                } else {
                    thierListener.getOnCompleteListener().onComplete(task);
                }

                // Setting completed under the monitor and notifying ends the worker's 4-second
                // wait early.
                synchronized (thierListener){
                    thierListener.setCompleted(true);
                    thierListener.notify();
                }

            }
        };
        return firebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(completeListener);

    }

    /**
     * Counts as cached when reading this key does not throw; the value itself is ignored.
     */
    private boolean hasCachedValues() {
        try {
            firebaseRemoteConfig.getString("ryn_ad_config");
            return true;
        }catch (Throwable e){
            return false;
        }
    }

    /**
     * Does nothing without an activity context. The message prefers the exception's cause text
     * over its own. Cancelling the dialog ends the process with System.exit(0), and the failure is
     * also recorded to Crashlytics.
     */
    private void handleNoInternet(Exception exception) {
        if (Configuration.getActivityContext() == null) return;
        final AlertDialog.Builder builder = new AlertDialog.Builder(Configuration.getActivityContext());
        builder.setCancelable(true);
        builder.setMessage("Configuration not fetched properly, please check internet connection and your system time. If you are having internet and still seeing this message, please drop an email to bugs@support.example with this screen shot"
                +"\n message: "+(exception != null? (exception.getCause() != null ? exception.getCause().getMessage(): exception.getMessage()): "Not sure about the cause"));
        AlertDialog alertDialog = builder.create();
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                System.exit(0);
            }
        });
        alertDialog.show();
        FirebaseCrashlytics.getInstance().recordException(new IllegalAccessError("Firebase is unavailable in the first load"));
    }

    /**
     * In debug mode the minimum fetch interval is 5 s, otherwise 15*60 = 900 s. The 4-second fetch
     * timeout matches the worker's 4000 ms wait.
     */
    private static FirebaseRemoteConfigSettings getConfigSettings(Context context) {
        long cacheExpiration;
        if (Utils.isDebugMode()) {
            cacheExpiration = 5;
        } else {
            cacheExpiration = 15 * 60;
        }
        return new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(cacheExpiration)
                .setFetchTimeoutInSeconds(4)
                .build();
    }

    /**
     * Restarts worker after any Throwable, including InterruptedException, and records it to
     * Crashlytics, so the loop runs for the thread's whole life.
     */
    @Override
    public void run() {
        while (true) {
            try {
                worker();
            } catch (Throwable e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
    }

    private static boolean hasDefaultValue(String key) {
        return Configuration.getConfigDefaults().containsKey(key);
    }

    /**
     * An empty or whitespace-only value counts as missing. For example, "  " returns the default
     * cast to String, or "" when the key has no default.
     */
    public static String getString(FirebaseRemoteConfig firebaseRemoteConfig, String key) {
        try {
            String str = firebaseRemoteConfig.getString(key);
            if (str != null && !str.trim().isEmpty()) {
                return str;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Events.logInvalidRcValueException(key, e.getLocalizedMessage());
        }
        return hasDefaultValue(key)? (String) Configuration.getConfigDefaults().get(key): "";
    }

    /**
     * Only an exception leads to the default. The default is read as a Number, so Integer and Long
     * entries both work, and 0 is returned without one.
     */
    public static long getLong(FirebaseRemoteConfig firebaseRemoteConfig, String key) {
        try {
            return firebaseRemoteConfig.getLong(key);
        } catch (Exception e) {
            e.printStackTrace();
            Events.logInvalidRcValueException(key, e.getLocalizedMessage());
        }
        return hasDefaultValue(key)? ((Number)Configuration.getConfigDefaults().get(key)).longValue(): 0;
    }



    /**
     * When Firebase was disabled at construction this still returns true after 120 s, but
     * resetRemoteConfig then changes nothing.
     */
    private boolean shouldResetFirebase() {
        if (firebaseRemoteConfig == originalFirebaseRc) return false;
        long currentTime = System.currentTimeMillis();
        long timeElapsedSeconds = TimeUnit.MILLISECONDS.toSeconds(currentTime - lastResetTime);
        Log.d("firebase", "Time elaspsed "+timeElapsedSeconds);
        return timeElapsedSeconds > 2*60;
    }
    /**
     * Follows getLong: the default is used only after an exception and is read as a Number, with 0
     * when absent.
     */
    public static double getDouble(FirebaseRemoteConfig firebaseRemoteConfig, String key) {
        try {
            return firebaseRemoteConfig.getDouble(key);
        } catch (Exception e) {
            e.printStackTrace();
            Events.logInvalidRcValueException(key, e.getLocalizedMessage());
        }
        return hasDefaultValue(key)? ((Number)Configuration.getConfigDefaults().get(key)).doubleValue(): 0;
    }
}
