/*
 * A singleton that builds a wa.me link from the remote-config support number and opens it from the
 * app's current context.
 */
package com.mitavio.helper;

import android.content.Intent;
import android.net.Uri;

import de.blinkt.openvpn.Configuration;

/**
 * Opens a WhatsApp chat with the support contact of remote config key whatsapp_support_contact.
 */
public class ShareOnWAP {
    private static final ShareOnWAP instance = new ShareOnWAP();

    public static ShareOnWAP getInstance() {
        return instance;
    }

    public void contactWhatsApp() {
        String contact = Configuration.getRemoteConfig().getString(Configuration.WHATSAPP_SUPPORT_CONTACT);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + contact));
        // The current context may not be an Activity, and starting an activity from a non-Activity
        // context needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Configuration.getCurrentContext().startActivity(intent);
    }
}
