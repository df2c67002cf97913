// Stand-in for the ics-openvpn engine's VpnProfile (not served): an OpenVPN client profile, with
// the members the app calls.
package de.blinkt.openvpn;

import de.blinkt.openvpn.core.Connection;

import java.util.UUID;

public class VpnProfile {
    /** An embedded file is kept as DISPLAYNAME_TAG + file name + INLINE_TAG + content. */
    public static final String DISPLAYNAME_TAG = "[[NAME]]";
    public static final String INLINE_TAG = "[[INLINE]]";

    private final UUID mUuid = UUID.randomUUID();
    public String mName;
    public Connection[] mConnections = new Connection[0];
    public String mCaFilename;
    public String mClientCertFilename;
    public String mClientKeyFilename;
    public String mTLSAuthFilename;
    public String mPKCS12Filename;
    public String mCrlFilename;
    public String mUsername;
    public String mPassword;

    public VpnProfile(String name) {
        mName = name;
    }

    public UUID getUUID() {
        return mUuid;
    }

    public static boolean isEmbedded(String data) {
        return data != null && (data.startsWith(INLINE_TAG) || data.startsWith(DISPLAYNAME_TAG));
    }
}
