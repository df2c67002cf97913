/*
 * Registered with the Application, it keeps weak references to the last activity created or
 * resumed and to the one in front, so other code can reach an activity without keeping it alive.
 * Each resume also calls MediationManager.resume, which starts a skipped mediation or reloads
 * units that got no ad.
 */
package com.lanbeto.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.lanbeto.ads.mediation.MediationManager;

import java.lang.ref.WeakReference;

/**
 * Follows the app's activities: the last one created or resumed, and the one in front.
 */
public class LanbetoLifeCycleListener implements Application.ActivityLifecycleCallbacks {
    private static LanbetoLifeCycleListener instance;
    /**
     * Weak references let a finished activity be collected, after which get() returns null.
     */
    private WeakReference<Activity> lastActivity = new WeakReference<>(null);
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);

    public static synchronized void register(Application application) {
        // Only one listener is ever created; each call registers that same instance with the given
        // application.
        if (instance == null) instance = new LanbetoLifeCycleListener();
        application.registerActivityLifecycleCallbacks(instance);
    }

    /**
     * Null until register() ran.
     */
    public static LanbetoLifeCycleListener getInstance() {
        return instance;
    }

    public Activity getLastActivity() {
        return lastActivity.get();
    }

    /**
     * The resumed activity, null while none is in front.
     */
    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        lastActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        lastActivity = new WeakReference<>(activity);
        currentActivity = new WeakReference<>(activity);
        // mediation skipped for want of an activity starts now; failed units retry
        MediationManager.resume();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Clears only when the pausing activity is the current one, so a late pause of an older
        // activity does not wipe the activity that has just resumed.
        if (currentActivity.get() == activity) currentActivity = new WeakReference<>(null);
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Same guard: if another activity was created or resumed since, the reference to the newer
        // one stays.
        if (lastActivity.get() == activity) lastActivity = new WeakReference<>(null);
    }
}
