/*
 * Relays between a local UDP socket and an HttpClient tunnel. run connects first, then starts two
 * threads. One sends each local datagram up the tunnel. The other sends each tunnel chunk, minus
 * dummy packets, to the last local sender. The two threads share sampleDatagramPacket as the
 * return address.
 */
package com.torvovex;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class MitavioHttpVpnAdapter {
    public final HttpClient httpClient;
    public DatagramSocket vpnSocket;

    public final DummyPacketHandler dummyPacketHandler;

    public MitavioHttpVpnAdapter(HttpClient httpClient, DatagramSocket vpnSocket,DummyPacketHandler dummyPacketHandler) {
        this.vpnSocket = vpnSocket;
        this.httpClient = httpClient;
        this.dummyPacketHandler = dummyPacketHandler;
    }

    public void httpToVpn(HttpClient httpClient) throws IOException, InterruptedException {
        while (true){
            byte[] data = httpClient.readBytes();
            // Until the first local packet, there is no peer to hand the server's data to.
            if (dummyPacketHandler.isDummyPacket(data) || sampleDatagramPacket == null) continue;
            DatagramPacket vpnPacket = new DatagramPacket(data,data.length,sampleDatagramPacket.getAddress(),sampleDatagramPacket.getPort());
            vpnSocket.send(vpnPacket);
        }
    }

    /**
     * Volatile so the reading thread sees each packet the receiving thread records. Replies always
     * go to the most recent local sender.
     */
    public volatile DatagramPacket sampleDatagramPacket;

    public void run() throws IOException {
        this.httpClient.connect(dummyPacketHandler.getAdditionalHeaders());
        System.out.println("Reading headers completed");
        new Thread() {
            @Override
            public final void run() {
                try {
                    vpnToHttp(httpClient);
                } catch(Throwable e) {
                    e.printStackTrace();
                    httpClient.close();
                    ProxyServer.restartInstance(vpnSocket);
                }

            }
        }.start();
        new Thread() {
            @Override
            public final void run() {
                try {
                    httpToVpn(httpClient);
                } catch(Throwable e) {
                    e.printStackTrace();
                    httpClient.close();
                    // Closing the UDP socket makes the receive in vpnToHttp throw. That thread's
                    // handler then closes the client and requests the restart.
                    vpnSocket.close();
                }

            }
        }.start();
    }


    public void vpnToHttp(HttpClient httpClient) throws IOException {
        // One buffer is reused for every packet. This works because writeBytes is finished with
        // the data before the next receive. Datagrams longer than 4096 bytes are truncated.
        byte[] buffer = new byte[4096];

        while (true) {
                DatagramPacket vpnPacket = new DatagramPacket(buffer,buffer.length);
                vpnSocket.receive(vpnPacket);
                sampleDatagramPacket = vpnPacket;
                httpClient.writeBytes(vpnPacket.getData(),vpnPacket.getLength());
        }
    }
}
