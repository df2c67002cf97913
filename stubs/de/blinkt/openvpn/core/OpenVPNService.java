// Stand-in for the ics-openvpn engine's OpenVPNService (not served; the VPN device cannot run here).
// Bound with action START_SERVICE it hands out IOpenVPNServiceInternal; stopVPN reports the
// connection as not connected.
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.IBinder;

public class OpenVPNService extends VpnService {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";

    private final IOpenVPNServiceInternal.Stub binder = new IOpenVPNServiceInternal.Stub() {
        @Override
        public boolean stopVPN(boolean replaceConnection) {
            VpnStatus.updateState("NOPROCESS", "", ConnectionStatus.LEVEL_NOTCONNECTED, null);
            return true;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null && START_SERVICE.equals(intent.getAction())) return binder;
        return super.onBind(intent);
    }
}
