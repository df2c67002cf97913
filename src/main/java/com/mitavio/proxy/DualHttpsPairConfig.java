package com.mitavio.proxy;

/**
 * Stored form of remote config key ryn_dual_https_config.
 */
public class DualHttpsPairConfig {
}
