// Stand-in for the ics-openvpn engine's ConfigParser (not served): reads an OpenVPN client config
// into a VpnProfile. Only the members the app calls and the options a client profile names.
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads an OpenVPN client config into a VpnProfile, copying only the remotes, proto and a few file
 * options, with a later line of the same option name replacing an earlier one. The ics-openvpn
 * parser also turns many other options, such as routes and ciphers, into profile settings.
 */
public class ConfigParser {
    private final Map<String, List<String>> options = new HashMap<>();
    private final List<Connection> remotes = new ArrayList<>();

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    /** Options are one per line; an inline file is written <name>...</name>. */
    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader in = new BufferedReader(reader);
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) continue;
            if (line.startsWith("<") && line.endsWith(">") && !line.startsWith("</")) {
                String name = line.substring(1, line.length() - 1);
                StringBuilder content = new StringBuilder();
                String inner;
                while (!("</" + name + ">").equals(inner = in.readLine())) {
                    if (inner == null) throw new ConfigParseError("No closing tag for <" + name + ">");
                    content.append(inner).append('\n');
                }
                options.put(name, List.of(VpnProfile.INLINE_TAG + content));
                continue;
            }
            String[] words = line.split("\\s+");
            List<String> args = new ArrayList<>(List.of(words).subList(1, words.length));
            if (words[0].equals("remote")) {
                if (args.isEmpty()) throw new ConfigParseError("remote without a host");
                Connection connection = new Connection();
                connection.mServerName = args.get(0);
                if (args.size() > 1) connection.mServerPort = args.get(1);
                if (args.size() > 2) connection.mUseUdp = args.get(2).startsWith("udp");
                remotes.add(connection);
            } else {
                options.put(words[0], args);
            }
        }
    }

    public VpnProfile convertProfile() throws ConfigParseError {
        if (!options.containsKey("client") && remotes.isEmpty())
            throw new ConfigParseError("Not a client config");
        VpnProfile profile = new VpnProfile("converted Profile");
        boolean tcp = option("proto") != null && option("proto").startsWith("tcp");
        for (Connection connection : remotes) {
            if (tcp) connection.mUseUdp = false;
        }
        profile.mConnections = remotes.toArray(new Connection[0]);
        profile.mCaFilename = option("ca");
        profile.mClientCertFilename = option("cert");
        profile.mClientKeyFilename = option("key");
        profile.mTLSAuthFilename = option("tls-auth");
        profile.mPKCS12Filename = option("pkcs12");
        profile.mCrlFilename = option("crl-verify");
        return profile;
    }

    public String getAuthUserPassFile() {
        return option("auth-user-pass");
    }

    /** The embedded file holds the user name on its first line and the password on its second. */
    public static void useEmbbedUserAuth(VpnProfile profile, String inlinedata) {
        String data = inlinedata.substring(inlinedata.indexOf(VpnProfile.INLINE_TAG) + VpnProfile.INLINE_TAG.length());
        String[] lines = data.split("\n");
        if (lines.length >= 2) {
            profile.mUsername = lines[0];
            profile.mPassword = lines[1];
        }
    }

    private String option(String name) {
        List<String> args = options.get(name);
        return args == null || args.isEmpty() ? null : args.get(0);
    }
}
