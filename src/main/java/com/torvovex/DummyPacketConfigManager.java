/*
 * Holds the dummy-packet settings for one connection: the expected packet size, a random start
 * marker, a random end marker and the config they came from. The factory fills these values in.
 * The reading side sets the completion flag once the end marker arrives.
 */
package com.torvovex;

import com.torvovex.config.DummyPacketConfig;

import java.util.UUID;

public class DummyPacketConfigManager {

    public String packetIdentifier;
    public int packetSize;
    public String packetEndIdentifier;
    public DummyPacketConfig config;
    /**
     * Once true, DummyPacketHandler.isDummyPacket answers false for every chunk without inspecting
     * it.
     */
    public boolean dummyReadCompleted = false;

    public DummyPacketConfig getConfig() {
        return config;
    }

    public String getPacketEndIdentifier() {
        return packetEndIdentifier;
    }

    public String getPacketIdentifier() {
        return packetIdentifier;
    }

    public int getPacketSize() {
        return packetSize;
    }

    public static DummyPacketConfigManager createDummyPacketConfig(DummyPacketConfig config){
        DummyPacketConfigManager dummyPacketConfigManager = new DummyPacketConfigManager();
        dummyPacketConfigManager.packetSize = config.getPacketSize();
        // A size of zero or less disables dummy packets. Reading counts as already complete, and
        // both markers and the config stay null.
        if(dummyPacketConfigManager.getPacketSize()<=0){
            dummyPacketConfigManager.dummyReadCompleted = true;
            return dummyPacketConfigManager;
        }
        // Each call draws fresh random UUIDs, so every connection gets its own pair of
        // 36-character markers.
        dummyPacketConfigManager.packetIdentifier = UUID.randomUUID().toString();
        dummyPacketConfigManager.packetEndIdentifier = UUID.randomUUID().toString();
        dummyPacketConfigManager.config = config;

        return dummyPacketConfigManager;
    }

    public boolean isDummyReadCompleted() {
        return dummyReadCompleted;
    }

    public void setDummyReadCompleted(boolean dummyReadCompleted) {
        this.dummyReadCompleted = dummyReadCompleted;
    }
}
