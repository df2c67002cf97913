/*
 * Opens the tunnel connection over TLS on port 443 and inherits the chunked HTTP framing
 * unchanged. The socket comes unconnected from CustomCipherFactory, which gets the cipher and
 * protocol settings. It is then connected with the same timeouts as the plain client.
 */
package com.torvovex;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class MitavioHttpsClient extends MitavioHttpClient{
    public MitavioHttpsClient(String ip) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        SSLContext tls = SSLContext.getInstance("SSL");
        // Null arguments select the default key managers, trust managers and random source.
        tls.init(null, null, null);
        SSLSocketFactory factory = tls.getSocketFactory();
        this.socket = new CustomCipherFactory(factory,ProxyService.getProxySettings().getCipher(),ProxyService.getProxySettings().getSslMultipleProtocol()).createSocket();

        InetSocketAddress socketAddress = new InetSocketAddress(ip, 443);
        socket.setKeepAlive(true);
        socket.setSoTimeout(ProxyService.getProxySettings().getHttpSoTimeout()*1000);
        this.socket.connect(socketAddress,ProxyService.getProxySettings().getSocketTimeOut()*1000);


    }

    public String[] getSSLProtocolArray(String sslProtocols){
        try{
            return new Gson().fromJson(sslProtocols,String[].class);
        }catch (Throwable t){
            // Any parse failure yields an empty array rather than an exception.
            return new String[0];
        }
    }
}
