// Stand-in for the app's modified copy of the tunnel library's native backend (the WireGuard device
// cannot run here; the tunnel AAR's own GoBackend is not unpacked, see build/aapt.sh). It keeps the
// tunnels' states and configs in memory, gives their peers' statistics (no device, so no bytes move),
// and, as the app's copy does, starts the local proxy (com.torvovex) with proxySettings when a
// tunnel comes up.
package com.wireguard.android.backend;

import android.content.Context;

import androidx.annotation.Nullable;

import com.torvovex.TorvoVex;
import com.torvovex.config.ProxySettings;
import com.wireguard.config.Config;
import com.wireguard.config.Peer;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;
import java.util.Set;

public final class GoBackend implements Backend {
    /** Set by the app before a tunnel comes up; null runs the tunnel without the proxy. */
    @Nullable public static ProxySettings proxySettings;

    private final Context context;
    private final Map<String, Config> running = new ConcurrentHashMap<>();

    public GoBackend(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public Set<String> getRunningTunnelNames() {
        return running.keySet();
    }

    @Override
    public Tunnel.State getState(@Nullable Tunnel tunnel) {
        return tunnel != null && running.containsKey(tunnel.getName()) ? Tunnel.State.UP : Tunnel.State.DOWN;
    }

    @Override
    public Statistics getStatistics(Tunnel tunnel) {
        Statistics statistics = new Statistics();
        Config config = running.get(tunnel.getName());
        if (config != null) {
            for (Peer peer : config.getPeers()) statistics.add(peer.getPublicKey(), 0, 0, 0);
        }
        return statistics;
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }

    @Override
    public boolean isAlwaysOn() {
        return false;
    }

    @Override
    public boolean isLockdownEnabled() {
        return false;
    }

    @Override
    public Tunnel.State setState(Tunnel tunnel, Tunnel.State state, @Nullable Config config) {
        Tunnel.State current = getState(tunnel);
        if (state == Tunnel.State.TOGGLE) state = current == Tunnel.State.UP ? Tunnel.State.DOWN : Tunnel.State.UP;
        if (state == Tunnel.State.UP) {
            if (config == null) throw new IllegalArgumentException("no config for " + tunnel.getName());
            if (current == Tunnel.State.DOWN && proxySettings != null) TorvoVex.start(proxySettings, context);
            running.put(tunnel.getName(), config);
        } else {
            running.remove(tunnel.getName());
        }
        tunnel.onStateChange(state);
        return state;
    }

    /** The VPN service the system binds; the app's WGService extends it. */
    public static class VpnService extends android.net.VpnService {
    }
}
