package com.lanbeto.ads.mediation;

import com.lanbeto.ads.AdTypes;

/**
 * One ad unit of a network: its id, ecpm, the kind of ad it serves and, for banners, the placement
 * size it serves (any when absent).
 */
public class MitavioAdUnit {
    private String adUnit;
    private Float ecpm;
    private AdTypes type;
    private String size;

    public String getAdUnit() {
        return adUnit;
    }

    public Float getEcpm() {
        return ecpm;
    }

    public AdTypes getType() {
        return type;
    }

    public String getSize() {
        return size;
    }
}
