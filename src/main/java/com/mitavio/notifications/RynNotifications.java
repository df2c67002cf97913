/*
 * Wraps an FCM data map in a private copy that the class reads and extends; toString writes it as
 * a JSON object and fromString reads that back, which is how PromoManager keeps a promotion in
 * Storage. A context must be set before display, and before getIntent when there is no url, since
 * both the notification and the landing intent need it.
 */
package com.mitavio.notifications;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.mitavio.landing.LandingActivity;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A notification or promotion sent as an FCM data message: title, message, optional url, type
 * "promo" with promo_id and valid_till (epoch seconds).
 */
public class RynNotifications {
    private final Map<String, String> data;
    private Context context;

    public RynNotifications(Map<String, String> data) {
        // The map is copied, so setReceivedOn does not change the caller's map.
        this.data = new HashMap<>(data);
    }

    /** The form toString gives back. */
    public static RynNotifications fromString(String json) throws Exception {
        JSONObject object = new JSONObject(json);
        Map<String, String> data = new HashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // getString turns non-string JSON values into text, e.g. the number 5 becomes "5".
            data.put(key, object.getString(key));
        }
        return new RynNotifications(data);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public boolean canHandle() {
        // Only the keys are checked; their values may still be empty.
        return data.containsKey("title") && data.containsKey("message");
    }

    public void setReceivedOn(int seconds) {
        data.put("received_on", String.valueOf(seconds));
    }

    public boolean isPromo() {
        return "promo".equals(data.get("type"));
    }

    public String getPromoId() {
        return data.get("promo_id");
    }

    public boolean isExpired() {
        String validTill = data.get("valid_till");
        // valid_till is in seconds and is scaled to milliseconds: 1700000000 becomes 1700000000000
        // before the comparison with now. Without valid_till a message never expires; non-numeric
        // text throws NumberFormatException.
        return validTill != null && Long.parseLong(validTill) * 1000 < System.currentTimeMillis();
    }

    public String getTitle() {
        return data.get("title");
    }

    public String getMessage() {
        return data.get("message");
    }

    public void display() {
        NotificationBuilder.show(context, this);
    }

    /** Opens the url of the message, or the plans of the landing page. */
    public Intent getIntent() {
        String url = data.get("url");
        // Any url opens with ACTION_VIEW; its scheme picks which app handles it.
        if (url != null) return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        return new Intent(context, LandingActivity.class);
    }

    @Override
    public String toString() {
        // Every value is a string, so fromString rebuilds the same map.
        return new JSONObject(data).toString();
    }
}
