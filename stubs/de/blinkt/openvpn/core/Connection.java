// Stand-in for the ics-openvpn engine's Connection: one remote of a profile.
package de.blinkt.openvpn.core;

public class Connection {
    public String mServerName = "";
    public String mServerPort = "1194";
    public boolean mUseUdp = true;
}
