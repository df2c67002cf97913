// Stand-in for the ics-openvpn engine's LaunchVPN activity (not served): started with the extra
// de.blinkt.openvpn.shortcutProfileUUID, it asks for the device's VPN consent when needed and starts
// that profile in OpenVPNService.
package de.blinkt.openvpn;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import de.blinkt.openvpn.core.OpenVPNService;

public class LaunchVPN extends Activity {
    public static final String EXTRA_KEY = "de.blinkt.openvpn.shortcutProfileUUID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent consent = VpnService.prepare(this);
        if (consent != null) {
            startActivityForResult(consent, 70);
        } else {
            onActivityResult(70, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            startService(new Intent(this, OpenVPNService.class).putExtra(EXTRA_KEY, getIntent().getStringExtra(EXTRA_KEY)));
        }
        finish();
    }
}
