// Stand-in for the ics-openvpn engine's OpenVPNService (not served; the VPN device cannot run here).
// Started by LaunchVPN with a profile, it reports the states a connection goes through (connecting,
// then connected) and, while connected, the byte counts (no bytes move here). Bound with action
// START_SERVICE it hands out IOpenVPNServiceInternal, whose stopVPN reports not connected.
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.VpnProfile;

public class OpenVPNService extends VpnService {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final IOpenVPNServiceInternal.Stub binder = new IOpenVPNServiceInternal.Stub() {
        @Override
        public boolean stopVPN(boolean replaceConnection) {
            handler.removeCallbacksAndMessages(null);
            VpnStatus.updateState("NOPROCESS", "", ConnectionStatus.LEVEL_NOTCONNECTED, null);
            return true;
        }
    };

    /** Starts the profile of the extra LaunchVPN.EXTRA_KEY, in place of one that runs. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handler.removeCallbacksAndMessages(null);
        String uuid = intent == null ? null : intent.getStringExtra(LaunchVPN.EXTRA_KEY);
        VpnProfile profile = uuid == null ? null : ProfileManager.getInstance(this).get(uuid);
        if (profile == null || profile.mConnections.length == 0) {
            VpnStatus.updateState("NOPROCESS", "No profile " + uuid, ConnectionStatus.LEVEL_NOTCONNECTED, null);
            return START_NOT_STICKY;
        }
        Connection remote = profile.mConnections[0];
        VpnStatus.updateState("WAIT", "Connecting to " + remote.mServerName + ":" + remote.mServerPort,
                ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET, uuid);
        handler.postDelayed(() -> {
            VpnStatus.updateState("CONNECTED", profile.mName, ConnectionStatus.LEVEL_CONNECTED, uuid);
            countBytes();
        }, 1000);
        return START_NOT_STICKY;
    }

    private void countBytes() {
        VpnStatus.updateByteCount(0, 0, 0, 0);
        handler.postDelayed(this::countBytes, 2000);
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null && START_SERVICE.equals(intent.getAction())) return binder;
        return super.onBind(intent);
    }
}
