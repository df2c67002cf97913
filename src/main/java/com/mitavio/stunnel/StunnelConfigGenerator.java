package com.mitavio.stunnel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mitavio.servers.ServerConfig;

import de.blinkt.openvpn.Helper;
import de.blinkt.openvpn.Server;
import de.blinkt.openvpn.Storage;

import java.io.File;
import java.io.IOException;

public class StunnelConfigGenerator {

    /**
     * Arguments must come in this order, pid path then certificate path. TCP_NODELAY is set on
     * both the local and remote sockets.
     */
    private static String HEADER = "foreground=yes\n" +
            "socket=l:TCP_NODELAY=1\n" +
            "socket=r:TCP_NODELAY=1\n" +
            "pid = %s\n" +
            "cert=%s\n" +
            "client=yes\n";

    /**
     * The counter numbers the sections conf_header_0 and conf_header_1.
     */
    private static String CONF_HEADER = "[conf_header_%d]\n";

    public static void generate(Context context) {

        try {
            // Drop any previous config and build a new one for a random server
            File file = new File(context.getCacheDir(), "stunnel.conf");
            if (file.exists()) {
                file.delete();
            }
            String stunnelCertPath = new File(context.getCacheDir(), "stunnel.sar").getCanonicalPath();
            String pidFilePath = new File(context.getCacheDir(), "pid").getCanonicalPath();
            String head = String.format(HEADER, pidFilePath, stunnelCertPath);

            StringBuilder trafficConfig = new StringBuilder();
            trafficConfig.append(head);

            // Section 0: local port 4000 to the selected server

            int headerCount = 0;
            trafficConfig.append(String.format(CONF_HEADER, headerCount++));

            Server server = ServerConfig.getInstance().randomServer();
            show(context, Storage.getInstance(), server);

            int port = 4000;
            trafficConfig.append(String.format("accept=127.0.0.1:%d\n", port));
            // Uses the chosen Server's host and port fields as the remote end.
            trafficConfig.append(String.format("connect=%s:%s\n", server.host, server.port));

            File pskFile = new File(context.getCacheDir(), "psk1.txt");
            // Written only when missing, so an existing secrets file is reused unchanged.
            if (!pskFile.exists()) {
                Helper.writeStringToFile1("test1:PSK_SECRET_PLACEHOLDER", pskFile);
            }

            trafficConfig.append(String.format("PSKsecrets = %s\n", pskFile.getAbsolutePath()));

            // Section 1: local port 4500 to localhost:2413
            trafficConfig.append(String.format(CONF_HEADER, headerCount++));
            trafficConfig.append(String.format("accept=127.0.0.1:%d\n", 4500));
            trafficConfig.append(String.format("connect=%s:%s\n", "localhost", "2413"));

            trafficConfig.append(String.format("PSKsecrets = %s\n", pskFile.getAbsolutePath()));

            file = new File(context.getCacheDir(), "stunnel.conf");
            Helper.writeStringToFile1(trafficConfig.toString(), file);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void show(Context context, Storage storage, Server server) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

}
