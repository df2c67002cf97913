/*
 * Gson model for remote-config JSON holding the disabled_placements set that isEnabled checks zone
 * IDs against.
 */
package com.mitavio.ads.model;

import com.google.gson.annotations.SerializedName;

import java.util.Set;

public class TapSellDisabledPlacement {

    @SerializedName("disabled_placements")
    Set<String> disabledPlacements;

    public Set<String> getDisabledPlacements() {
        return disabledPlacements;
    }
}
