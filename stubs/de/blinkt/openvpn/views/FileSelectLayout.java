// Stand-in for the ics-openvpn engine's FileSelectLayout view: the app only names the type.
package de.blinkt.openvpn.views;

public class FileSelectLayout {
}
