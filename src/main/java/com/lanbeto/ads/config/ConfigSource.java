/*
 * Supplies raw config text, null when unavailable, plus a primary flag.
 */
package com.lanbeto.ads.config;

public interface ConfigSource {
    boolean isPrimary();
    String fetchConfig();
}
