/*
 * Gson model for remote-config JSON listing the time zone IDs where ads are enabled.
 */
package com.mitavio.ads.model;

import com.google.gson.annotations.SerializedName;

import java.util.Set;

public class TapSellConfig {

    @SerializedName("timezones")
    Set<String> timezones;

    public Set<String> getTimezones() {
        return timezones;
    }
}
