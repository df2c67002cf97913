/*
 * Builds and posts the tunnel's notifications through one lazily created shared instance.
 * showNotification() delegates to createNotification(), which on Android 8.0 and later first
 * registers the channel the notification is posted to.
 */
package com.torvovex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class Utils {

    public static final String CHANNEL_ID = "VPN Service";

    public static Utils utils;

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static Utils getInstance() {
        if (utils == null) {
            utils = new Utils();
        }
        return utils;
    }

    public Notification createNotification(Context context, String title, String content) {
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channel creation runs on every call, but creating a channel with an ID that already
            // exists keeps a single channel rather than adding another.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Tunnel Proxy", NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
            builder = new NotificationCompat.Builder(context, CHANNEL_ID);
        } else {
            builder = new NotificationCompat.Builder(context);
        }
        return builder
                .setOnlyAlertOnce(true)
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(android.R.drawable.star_on)
                .build();
    }

    public void showNotification(Context context, int id, String title, String content) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with an id that is already shown replaces that notification, and
        // setOnlyAlertOnce keeps the replacement from alerting again.
        notificationManager.notify(id, createNotification(context, title, content));
    }
}
