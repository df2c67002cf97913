package com.mitavio.config;

import android.content.Context;

import de.blinkt.openvpn.Configuration;
import de.blinkt.openvpn.Storage;

/**
 * Settings the bundled browser reads, kept as shared config files like enable_return_to_host_key.
 */
public class BrowserAdSettings {

    public static void setRemoveBannerAdStatus(Context context, boolean enabled) {
        Storage.setSharedConfig(Configuration.ENABLE_REMOVE_BANNER_AD_BUTTON, String.valueOf(enabled));
    }
}
