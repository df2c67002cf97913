// Stand-in for the ics-openvpn engine's fragments.Utils: only the file types the app names.
package de.blinkt.openvpn.fragments;

public class Utils {
    public enum FileType {
        CA_CERTIFICATE, CLIENT_CERTIFICATE, KEYFILE, TLS_AUTH_FILE, PKCS12, CRL_FILE, USERPW_FILE
    }
}
