package com.mitavio.helper;

import org.json.JSONObject;

import de.blinkt.openvpn.Configuration;

/**
 * Reads a remote-config JSON object that holds one value per app, keyed by the app's nick name.
 */
public class AppRcData {

    public String get(String rcKey, String defaultValue) {
        try {
            String value = new JSONObject(Configuration.getRemoteConfig().getString(rcKey)).optString(Configuration.APP_NICK_NAME);
            return value.trim().isEmpty() ? defaultValue : value;
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
