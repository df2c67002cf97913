// Stand-in for the ics-openvpn engine's VpnStatus (not served): the static hub of connection state
// and byte counts, and the log that LogWindow shows. Only the members the app calls; the VPN device
// cannot run here.
package de.blinkt.openvpn.core;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the last level, the last connected profile's UUID and a text log in static fields, and
 * passes each state or byte-count update to a copy of the listener list.
 */
public class VpnStatus {
    private static final List<StateListener> stateListeners = new ArrayList<>();
    private static final List<ByteCountListener> byteCountListeners = new ArrayList<>();
    private static ConnectionStatus lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
    private static String lastConnectedProfile;
    private static final List<String> log = new ArrayList<>();

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);

        void setConnectedVPN(String uuid);
    }

    public interface ByteCountListener {
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }

    /** A new listener hears the last state at once. */
    public static synchronized void addStateListener(StateListener listener) {
        stateListeners.add(listener);
        listener.updateState(lastLevel.name(), "", 0, lastLevel);
    }

    public static synchronized void addByteCountListener(ByteCountListener listener) {
        byteCountListeners.add(listener);
    }

    public static synchronized void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public static synchronized void removeByteCountListener(ByteCountListener listener) {
        byteCountListeners.remove(listener);
    }

    public static synchronized void updateState(String state, String message, ConnectionStatus level, String profileUuid) {
        lastLevel = level;
        log.add(state + " " + message);
        if (level == ConnectionStatus.LEVEL_CONNECTED) lastConnectedProfile = profileUuid;
        for (StateListener listener : new ArrayList<>(stateListeners)) {
            // This stub always passes 0 as the resource id, where ics-openvpn passes a string
            // resource for the state.
            listener.updateState(state, message, 0, level);
            if (level == ConnectionStatus.LEVEL_CONNECTED) listener.setConnectedVPN(profileUuid);
        }
    }

    public static synchronized void updateByteCount(long in, long out, long diffIn, long diffOut) {
        for (ByteCountListener listener : new ArrayList<>(byteCountListeners)) {
            listener.updateByteCount(in, out, diffIn, diffOut);
        }
    }

    public static boolean isVPNConnected() {
        return lastLevel == ConnectionStatus.LEVEL_CONNECTED;
    }

    /** Active from the start of a connection until it is not connected any more. */
    public static boolean isVPNActive() {
        return lastLevel != ConnectionStatus.LEVEL_NOTCONNECTED && lastLevel != ConnectionStatus.LEVEL_AUTH_FAILED
                && lastLevel != ConnectionStatus.LEVEL_NONETWORK;
    }

    public static String getLastConnectedVPNProfile() {
        return lastConnectedProfile;
    }

    public static synchronized void logException(Exception e) {
        Log.e("VpnStatus", "exception", e);
        log.add(e.toString());
    }

    public static synchronized List<String> getLog() {
        return new ArrayList<>(log);
    }
}
