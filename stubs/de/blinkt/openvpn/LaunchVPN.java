// Stand-in for the ics-openvpn engine's LaunchVPN activity (not served): started with the extra
// de.blinkt.openvpn.shortcutProfileUUID to start that profile.
package de.blinkt.openvpn;

import android.app.Activity;

public class LaunchVPN extends Activity {
    public static final String EXTRA_KEY = "de.blinkt.openvpn.shortcutProfileUUID";
}
