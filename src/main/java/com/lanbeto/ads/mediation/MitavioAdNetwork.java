/*
 * One network of the ad config: a set of ad units that Gson fills and MediationManager walks to
 * create ads.
 */
package com.lanbeto.ads.mediation;

import java.util.HashSet;
import java.util.Set;

public class MitavioAdNetwork {
    private Set<MitavioAdUnit> mitavioAdUnits = new HashSet<>();

    public Set<MitavioAdUnit> getMitavioAdUnits() {
        return mitavioAdUnits;
    }

    public void setMitavioAdUnits(Set<MitavioAdUnit> mitavioAdUnits) {
        this.mitavioAdUnits = mitavioAdUnits;
    }
}
