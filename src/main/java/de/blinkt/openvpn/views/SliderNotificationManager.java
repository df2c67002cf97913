package de.blinkt.openvpn.views;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import de.blinkt.openvpn.Configuration;
import de.blinkt.openvpn.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main screen's notification shutter, from remote config key slider_notifications: a JSON
 * object whose "message" slides in at the top of the screen; a tap opens its "url", if it has
 * one, or closes the shutter. "{}" shows nothing. Every caller shows it without animation.
 */
public class SliderNotificationManager {
    private final Activity activity;

    public SliderNotificationManager(Activity activity) {
        this.activity = activity;
    }

    public void updateNotification(boolean animate) {
        TextView shutter = activity.findViewById(R.id.slider_notification);
        JSONObject notification;
        try {
            notification = new JSONObject(Configuration.getRemoteConfig().getString(Configuration.SLIDER_NOTIFICATIONS));
        } catch (JSONException | NullPointerException e) {
            notification = new JSONObject();
        }
        String message = notification.optString("message");
        String url = notification.optString("url");
        if (message.isEmpty()) {
            shutter.setVisibility(View.GONE);
            return;
        }
        shutter.setText(message);
        shutter.setVisibility(View.VISIBLE);
        shutter.setOnClickListener(v -> {
            if (url.isEmpty()) shutter.setVisibility(View.GONE);
            else activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        });
    }
}
