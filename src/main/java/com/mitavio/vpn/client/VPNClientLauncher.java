package com.mitavio.vpn.client;

import android.app.Activity;
import android.content.Context;

import com.mitavio.analytics.UserInteractions;
import com.mitavio.helper.Utils;
import com.mitavio.servers.ServerConfig;

import de.blinkt.openvpn.Server;
import de.blinkt.openvpn.Storage;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.activities.ExecutorActivity;
import de.blinkt.openvpn.core.Connection;
import de.blinkt.openvpn.core.ProfileManager;

import java.util.Collection;

/**
 * The connect: the app's VPN profile (imported from tcp.ovpn by ServerUpdation) is pointed at a
 * server of the selected location and started through LaunchVPN; the listener hears of the start
 * on the UI thread.
 */
public class VPNClientLauncher {

    public void startClient(Activity activity, ClientOnLaunchListener listener) {
        if (profileForSelectedServer(activity) == null) {
            Utils.showToast("The server list or the VPN profile is not ready yet, please refresh");
            // the connect ends as a stop does: the screen shows not connected
            Storage.getInstance().setUserTriggeredConnection(false);
            ExecutorActivity.stopButtonTriggered();
            return;
        }
        Utils.startVPN(activity);
        Utils.runOnUi(listener::onStart);
    }

    /**
     * The profile, its remotes set to one server of the selected location (ServerConfig picks it),
     * and saved; null while there is no profile or no selected location.
     */
    public static VpnProfile profileForSelectedServer(Context context) {
        Collection<VpnProfile> profiles = ProfileManager.getInstance(context).getProfiles();
        ServerConfig serverConfig = ServerConfig.getInstance();
        if (profiles.isEmpty() || !ServerConfig.isValid() || serverConfig.getSelectedServerLocationSet() == null) {
            return null;
        }
        Server server = serverConfig.randomServer();
        UserInteractions.getInstance().vpnServerSelected(server);
        VpnProfile profile = profiles.iterator().next();
        for (Connection connection : profile.mConnections) {
            connection.mServerName = server.host;
            connection.mServerPort = server.port;
        }
        ProfileManager.saveProfile(context, profile);
        return profile;
    }
}
