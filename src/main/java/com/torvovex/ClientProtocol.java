/*
 * Enumerates two transport protocol constants, TCP and UDP.
 */
package com.torvovex;

public enum ClientProtocol {
    TCP,UDP
}
