/*
 * Runs the UDP relay as a replaceable singleton. startInstance builds a server, which binds the
 * local port in its constructor, and runs it on a new thread. run opens the client named by the
 * protocol setting. On failure, after the reconnect backoff, a fresh instance replaces it. Both
 * constructor and run read ProxyService's static settings, which must be set first.
 */
package com.torvovex;

import android.util.Log;

import com.torvovex.config.ProxySettings;
import com.torvovex.model.NetworkAddress;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.security.Security;

import org.conscrypt.Conscrypt;

public class ProxyServer implements  Runnable{
    public DatagramSocket vpnSocket;

    public static String getLocalHost() {
        return "127.0.0.1";
    }

    public static ProxyServer proxyServer;

    public static ProxyServer getInstance() {
        return proxyServer;
    }

    public static void startInstance(){
        ProxyServer proxyServer = new ProxyServer();
        ProxyServer.proxyServer = proxyServer;

        Thread proxyThread = new Thread(proxyServer);
        proxyThread.start();
    }

    /**
     * Takes the same class lock as the check in restartInstance, so a stop and a restart cannot
     * interleave.
     */
    public static synchronized void stopInstance() {
        if (proxyServer != null) {
            proxyServer.vpnSocket.close();
            proxyServer = null;
        }
    }

    /** Replaces the relay whose socket failed, unless it was stopped, waiting out the reconnect backoff. */
    public static void restartInstance(DatagramSocket failedSocket) {
        failedSocket.close();
        ReconnectManager reconnectManager = ProxyService.reconnectManager;
        while (!reconnectManager.shouldRetryNow()) {
            try {
                // Waits at least 100 ms between checks. An interrupt abandons the restart.
                Thread.sleep(Math.max(reconnectManager.getRetryDelay(), 100));
            } catch (InterruptedException e) {
                return;
            }
        }
        synchronized (ProxyServer.class) {
            // Only the instance whose socket failed is replaced. After a stop, or once another
            // caller has already restarted it, the socket no longer matches and nothing happens.
            if (proxyServer != null && proxyServer.vpnSocket == failedSocket) {
                startInstance();
            }
        }
    }

    public ProxyServer(){
        try {
            ProxySettings proxySettings = ProxyService.getProxySettings();

            if (vpnSocket == null) {
                vpnSocket = new DatagramSocket(null);
                // Address reuse is set while the socket is still unbound, so a replacement
                // instance can bind the port its predecessor just released.
                vpnSocket.setReuseAddress(true);
                vpnSocket.setBroadcast(true);

                vpnSocket.bind(new InetSocketAddress(proxySettings.getProxyPort()));
            } else {
                vpnSocket = new DatagramSocket(proxySettings.getProxyPort());
            }
        }catch(SocketException e){
            e.printStackTrace();
        }
    }


    @Override
    public void run() {
        try{


            ProxySettings proxySettings = ProxyService.getProxySettings();
            DummyPacketHandler dummyPacketHandler =  new DummyPacketHandler(ProxyService.getProxySettings().getDummyPacketConfig());

            NetworkAddress serverAddress = proxySettings.getServerAddress();

            // Ranks Conscrypt first so that TLS contexts created afterward come from it. Later
            // runs find it already installed, and the call changes nothing.
            Security.insertProviderAt(Conscrypt.newProvider(), 1);

            // An unrecognized protocol name falls through to the plain HTTP client.
            switch (proxySettings.getProtocol()) {
                case "DUAL_HTTPS":
                    MitavioHttpsDualClient dualHttpClient = new MitavioHttpsDualClient(serverAddress.getIp());
                    // The adapter's run returns once its two threads start. Failures after that
                    // point are handled by those threads, not by the catch blocks below.
                    new MitavioHttpVpnAdapter(dualHttpClient,vpnSocket,dummyPacketHandler).run();
                    break;
                case "DUAL_HTTP":
                    MitavioHttpDualClient mitavioDualHttpClient = new MitavioHttpDualClient(serverAddress.getIp());
                    new MitavioHttpVpnAdapter(mitavioDualHttpClient,vpnSocket,dummyPacketHandler).run();
                    break;
                case "HTTPS":
                    MitavioHttpsClient https = new MitavioHttpsClient(serverAddress.getIp());
                    new MitavioHttpVpnAdapter(https,vpnSocket,dummyPacketHandler).run();
                    break;
                case "HTTP":
                default:
                    MitavioHttpClient http = new MitavioHttpClient(serverAddress.getIp());
                    new MitavioHttpVpnAdapter(http,vpnSocket,dummyPacketHandler).run();
                    break;
            }
        }catch (IOException e){
            Log.w(TorvoVex.TAG,e.getLocalizedMessage());
            e.printStackTrace();
            ProxyServer.restartInstance(vpnSocket);
        }catch (Throwable e){
            Log.w(TorvoVex.TAG,e.getLocalizedMessage());
            e.printStackTrace();
            ProxyServer.restartInstance(vpnSocket);
        }
    }
}
