// Stand-in for the ics-openvpn engine's NativeUtils (a native library that cannot be had here).
// Only the member the app calls: getServer, which the app uses as a decoder of remote-config values.
// It returns its input unchanged and decodes nothing, so remote config and tests give plain text.
package de.blinkt.openvpn.core;

public class NativeUtils {
    public static String getServer(String value) {
        return value;
    }
}
