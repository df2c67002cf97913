package de.blinkt.openvpn.views;

import android.app.Activity;

/**
 * The main screen's notification shutter, from remote config key slider_notifications.
 */
public class SliderNotificationManager {
    private final Activity activity;

    public SliderNotificationManager(Activity activity) {
        this.activity = activity;
    }

    public void updateNotification(boolean animate) {
    }
}
