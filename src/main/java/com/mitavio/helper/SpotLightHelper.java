/*
 * Shows a one-button dialog about a control, gated by a per-key acknowledgement and a last-shown
 * time kept in Storage; setAsAcknowledged stops it for good.
 */
package com.mitavio.helper;

import android.app.Activity;
import android.app.AlertDialog;

import de.blinkt.openvpn.Storage;

/**
 * Points the user at a control once per repeat period until it is acknowledged.
 */
public class SpotLightHelper {

    public static void showSpotLight(Activity activity, int viewId, String title, String text, String elementKey, long repeatAfterMillis) {
        Storage storage = Storage.getInstance();
        // Example: with repeatAfterMillis of 86,400,000 (one day), a dialog last shown 10 hours
        // ago is skipped; so is one whose view is not in the current layout.
        if (storage.isSpotLightAcknowledged(elementKey)
                || System.currentTimeMillis() - storage.getSpotLightLastShownTime(elementKey) < repeatAfterMillis
                || activity.findViewById(viewId) == null) {
            return;
        }
        // The time is stored before showing, so dismissing without acknowledging still waits a
        // full period.
        storage.setSpotLightLastShownTime(elementKey);
        new AlertDialog.Builder(activity).setTitle(title).setMessage(text).setPositiveButton(android.R.string.ok, null).show();
    }

    public static void setAsAcknowledged(String elementKey) {
        Storage.getInstance().setSpotLightAcknowledged(elementKey);
    }
}
