/*
 * Builds a one-time library init report about the app and device and posts it as JSON to a fixed
 * endpoint. The singleton's constructor fills the payload and registers nested unique-id and
 * firebase-id callbacks, and the payload is posted on a new thread only after both have fired.
 * report() creates the singleton before initializing IdFinder, so on the first call the callbacks
 * are registered first. Fields captured at construction, such as time, session and activity state,
 * are not refreshed later.
 */
package com.lanbeto.ads.display;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lanbeto.Log;
import com.lanbeto.ads.util.HttpRequest;
import com.lanbeto.lifecycle.LanbeToConfiguration;
import com.lanbeto.lifecycle.LanbetoLifeCycleListener;
import com.lanbeto.lifecycle.ErrorReporter;
import com.google.gson.JsonObject;

import java.util.TimeZone;

public class LibInitReporter {

    private static String libInitUrl = "https://api.adsdk.example/libInit";

    private static LibInitReporter instance;


    /**
     * Shared by the id callbacks and postLibInit; later addProperty calls overwrite the
     * placeholder values set during collection.
     */
    JsonObject payload;

    LibInitReporter(Application ctx) {
        payload = new JsonObject();
        collectDeviceInfo(ctx);
    }

    public static synchronized LibInitReporter getInstance() {
        if (instance == null) {
            instance = new LibInitReporter(LanbeToConfiguration.getInstance().getApplication());
        }
        return instance;
    }

    /**
     * Builds the report once and starts the id lookups it waits for.
     */
    public static void report() {
        getInstance();
        IdFinder.initialize(LanbeToConfiguration.getInstance().getApplication());
    }

    private void collectDeviceInfo(Application ctx) {

        payload.addProperty("time", System.currentTimeMillis());
        payload.addProperty("zone", TimeZone.getDefault().getID());
        payload.addProperty("app", ctx.getPackageName());
        // Empty placeholders keep the firebase, avn, avc and adId keys in the payload even if
        // their real values never arrive.
        payload.addProperty("firebase", "");
        payload.addProperty("user_mode", UserMode.getInstance().getUserMode());
        payload.addProperty("lv", 269);
        payload.addProperty("avn", "");
        payload.addProperty("avc", "");
        payload.addProperty("adId", "");
        // isActive is true only when the lifecycle listener exists and has recorded a last
        // activity.
        if (LanbetoLifeCycleListener.getInstance() != null && LanbetoLifeCycleListener.getInstance().getLastActivity() != null) {
            payload.addProperty("isActive", true);
        } else {
            payload.addProperty("isActive", false);
        }

        payload.addProperty("session", SessionStore.getInstance().getSessionId());

        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // Overwrites the empty placeholders; avc changes from a string to a number.
            payload.addProperty("avn", pInfo.versionName);
            payload.addProperty("avc", pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The report is sent once both the unique id and the firebase id are known
        IdFinder.getInstance().getUniqueId(id -> {
            payload.addProperty("id", id);
            payload.addProperty("adId", IdFinder.getInstance().getAdId());
            // The firebase lookup is nested inside the unique-id callback, so the post waits for
            // both. If either callback never fires, nothing is sent. The firebase callback may run
            // on the main thread, so the blocking post runs on its own thread.
            IdFinder.getInstance().getFbId(fId -> {
                payload.addProperty("firebase", fId);
                new Thread(this::postLibInit).start();
            });
        });

    }

    /**
     * Returns the parsed response, or null on any failure; the thread started from the firebase
     * callback discards this result.
     */
    private JsonObject postLibInit() {
        JsonObject libApiRes = null;
        LanbeToConfiguration.log("libApi : " + payload.toString());
        // isActive is always set during collection, so getAsBoolean has a value to read here.
        Log.i("adsdk", "init libApi " + payload.get("isActive").getAsBoolean());
        try {

            HttpRequest libApi = new HttpRequest(libInitUrl);
            libApi.setMethod(HttpRequest.METHOD_POST);
            libApi.addHeader("Content-Type", "application/json; utf-8");
            libApi.addHeader("Accept", "application/json");
            libApiRes = libApi.execute(payload.toString()).parseBody(JsonObject.class);

        } catch (Throwable e) {
            // Network, HTTP and parse failures are reported instead of thrown, leaving the result
            // null.
            ErrorReporter.getInstance().reportException(e);
        }
        return libApiRes;
    }
}
