package com.mitavio.ads.api;

import android.content.Context;

import com.mitavio.helper.Utils;

import org.json.JSONObject;

import de.blinkt.openvpn.Configuration;
import de.blinkt.openvpn.Storage;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * The device's location data for the ads: the country code from the geolocation service, looked up
 * again when the last lookup is older than twelve hours.
 */
public class ApiData {

    public static void initialize(Context context) {
        Storage storage = Storage.getInstance();
        if (!Utils.isCountryFetchTimedOut(storage.getLastCountryFetchTime())) return;
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(Configuration.URL_GET_GEO_LOCATION).openConnection();
                connection.setConnectTimeout(5000);
                if (connection.getResponseCode() == 200) {
                    String body = new Scanner(connection.getInputStream()).useDelimiter("\\A").next();
                    storage.setCurrentCountryCode(new JSONObject(body).getString("countryCode"));
                }
            } catch (Exception ignored) {
                // the lookup is tried again on the next start
            }
        }).start();
    }
}
