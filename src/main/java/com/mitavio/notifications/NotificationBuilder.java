/*
 * Posts a RynNotifications message as a system notification on the messages channel; the tap
 * intent comes from the message and carries IS_OPENED_FROM_NOTIFICATION as true, and the
 * notification is removed once tapped.
 */
package com.mitavio.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * Posts an RynNotifications message; tapping it opens the message's intent.
 */
public class NotificationBuilder {
    public static final String IS_OPENED_FROM_NOTIFICATION = "is_opened_from_notification";
    private static final String CHANNEL = "messages";

    public static void show(Context context, RynNotifications message) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist from Android O on; creating one whose id already exists keeps the
            // user's settings for it.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Messages", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = message.getIntent().putExtra(IS_OPENED_FROM_NOTIFICATION, true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The request code is the object's hash, so each message object gets its own
        // PendingIntent; FLAG_UPDATE_CURRENT replaces the extras if a code repeats, and
        // FLAG_IMMUTABLE is required for apps targeting Android 12 and later.
        PendingIntent tap = PendingIntent.getActivity(context, message.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The id is the hash of the JSON text, so a message with equal JSON replaces the earlier
        // notification instead of adding one.
        manager.notify(message.toString().hashCode(), new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(message.getTitle())
                .setContentText(message.getMessage())
                .setContentIntent(tap)
                .setAutoCancel(true)
                .build());
    }
}
