/*
 * Serializable holder of three ints, iterations, delay and packetSize, readable through public
 * fields or through getters and setters. DefaultConfigs supplies the instance that build() uses
 * when none is set.
 */
package com.torvovex.config;

import java.io.Serializable;

public class DummyPacketConfig implements Serializable {
    public int iterations;
    public int delay;
    public int packetSize;

    /**
     * Argument order is iterations, delay, packetSize.
     */
    public DummyPacketConfig(int iterations, int delay, int packetSize) {
        this.iterations = iterations;
        this.delay = delay;
        this.packetSize = packetSize;
    }

    public int getDelay() {
        return delay;
    }

    public int getIterations() {
        return iterations;
    }

    public int getPacketSize() {
        return packetSize;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public void setIterations(int iterations) {
        this.iterations = iterations;
    }

    public void setPacketSize(int packetSize) {
        this.packetSize = packetSize;
    }
}
