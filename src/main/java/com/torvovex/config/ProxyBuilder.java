/*
 * Collects proxy options through chained setters that write straight into one ProxySettings, then
 * build() fills the gaps from DefaultConfigs and checks the server address. Each setter returns
 * the builder, so calls can chain in any order before build(). build() returns that same
 * ProxySettings instance rather than a copy. Setter calls made after build() therefore change the
 * object already returned, and calling build() twice returns the same object.
 */
package com.torvovex.config;

import android.util.Log;

import com.torvovex.ClientProtocol;
import com.torvovex.VpnClient;
import com.torvovex.model.NetworkAddress;

import org.apache.commons.lang3.StringUtils;

import static com.torvovex.TorvoVex.TAG;
import static com.torvovex.config.DefaultConfigs.CIPHER;
import static com.torvovex.config.DefaultConfigs.DUMMY_PACKET_CONFIG;
import static com.torvovex.config.DefaultConfigs.HEADER_COUNT;
import static com.torvovex.config.DefaultConfigs.HTTP_HEADER;
import static com.torvovex.config.DefaultConfigs.HTTP_SO_TIMEOUT;
import static com.torvovex.config.DefaultConfigs.SOCKET_TIME_OUT;
import static com.torvovex.config.DefaultConfigs.SSL_MULTIPLE_PROTOCOL;

public class ProxyBuilder {
    /**
     * Created once in the constructor; every setter and build() act on this instance.
     */
    public ProxySettings proxySettings;

    public ProxyBuilder() {
        proxySettings = new ProxySettings();
    }

    /**
     * Numeric minimums raise low values instead of rejecting them. An httpSoTimeout of 20 becomes
     * 30 while 45 is kept, and a headerCount of 3 becomes 5; a value equal to the threshold is
     * kept as set.
     */
    public ProxySettings build() {
        if (proxySettings.getHttpSoTimeout() < HTTP_SO_TIMEOUT) {
            Log.w(TAG, "http_so_timeout is below 30 using default value, ie 30 seconds");
            httpSoTimeout(HTTP_SO_TIMEOUT);
        }
        if (StringUtils.isEmpty(proxySettings.getHttpHeader())) {
            Log.w(TAG, "http_header is empty, using default value");
            httpHeader(HTTP_HEADER);
        }
        if (proxySettings.getHeaderCount() < HEADER_COUNT) {
            Log.w(TAG, "header count is low, using default value, ie 5");
            headerCount(HEADER_COUNT);
        }
        if (proxySettings.getDummyPacketConfig() == null) {
            Log.w(TAG, "Dummy Packet Config is null, using default config");
            dummyPacketConfig(DUMMY_PACKET_CONFIG);
        }

        // A socketTimeOut left at its initial 0 becomes 10.
        if (proxySettings.getSocketTimeOut() < SOCKET_TIME_OUT) {
            Log.w(TAG, "Socket timeout is low, using default value, ie 10");
            socketTimeOut(SOCKET_TIME_OUT);
        }
        if (StringUtils.isEmpty(proxySettings.getCipher())) {
            Log.w(TAG, "cipher is missing, using default value, ie TLS_RSA_WITH_AES_128_CBC_SHA");
            cipher(CIPHER);
        }

        // The null check must come before the length check, because reading the length of a null
        // array would throw. Together the two checks replace both a null array and a zero-length
        // array with the three default protocols.
        if (proxySettings.getSslMultipleProtocol() == null) {
            Log.w(TAG, "ssl multi protocol is null, using default value");
            sslMultipleProtocol(SSL_MULTIPLE_PROTOCOL);
        }
        if (proxySettings.getSslMultipleProtocol().length <= 0) {
            Log.w(TAG, "ssl multi protocol is null, using default value");
            sslMultipleProtocol(SSL_MULTIPLE_PROTOCOL);
        }
        if (StringUtils.isEmpty(proxySettings.getProtocol())) {
            Log.w(TAG, "protocol is empty, using default protocol, ie HTTPS");
            protocol(DefaultConfigs.PROTOCOL);
        }
        // Only 0 counts as unset, so a negative port passes through unchanged.
        if (proxySettings.getProxyPort() == 0) {
            Log.w(TAG, "proxy port is not defined, using default port, ie 5656");
            proxyPort(DefaultConfigs.PROXY_PORT);
        }
        // This is the only check that makes build() fail: a missing address, or one with an empty
        // IP, throws IllegalArgumentException instead of getting a default.
        if (proxySettings.getServerAddress() == null || StringUtils.isEmpty(proxySettings.getServerAddress().getIp())) {
            Log.w(TAG, "Server Cannot be null, please provide a valid server address");
            throw new IllegalArgumentException("TUNNEL_PROXY: Server Cannot be null or empty, ip address needs to be valid");
        }
        // Only logs; the flag stays false, and TorvoVex.start() then uses startService().
        if (!proxySettings.isForceForegroundService()) {
            Log.w(TAG, "proxy will be running as normal service, SDK >= 26 recommends to use foreground service");
        }
        return proxySettings;
    }

    public ProxyBuilder cipher(String cipher) {
        proxySettings.setCipher(cipher);
        return this;
    }

    /**
     * clientProtocol, vpnClient and notificationID get no default in build(), so if never set they
     * stay null or 0.
     */
    public ProxyBuilder clientProtocol(ClientProtocol clientProtocol) {
        proxySettings.setClientProtocol(clientProtocol);
        return this;
    }

    public ProxyBuilder dummyPacketConfig(DummyPacketConfig dummyPacketConfig) {
        proxySettings.setDummyPacketConfig(dummyPacketConfig);
        return this;
    }

    public ProxyBuilder forceForegroundService(boolean isForce) {
        proxySettings.setForceForegroundService(isForce);
        return this;
    }

    public ProxyBuilder headerCount(int headerCount) {
        proxySettings.setHeaderCount(headerCount);
        return this;
    }

    public ProxyBuilder httpHeader(String httpHeader) {
        proxySettings.setHttpHeader(httpHeader);
        return this;
    }

    public ProxyBuilder httpSoTimeout(int httpSoTimeout) {
        proxySettings.setHttpSoTimeout(httpSoTimeout);
        return this;
    }

    public ProxyBuilder notificationID(int notificationID) {
        proxySettings.setNotificationID(notificationID);
        return this;
    }

    public ProxyBuilder protocol(String protocol) {
        proxySettings.setProtocol(protocol);
        return this;
    }

    public ProxyBuilder proxyPort(int proxyPort) {
        proxySettings.setProxyPort(proxyPort);
        return this;
    }

    public ProxyBuilder serverAddress(NetworkAddress serverAddress) {
        proxySettings.setServerAddress(serverAddress);
        return this;
    }

    public ProxyBuilder socketTimeOut(int socketTimeOut) {
        proxySettings.setSocketTimeOut(socketTimeOut);
        return this;
    }

    public ProxyBuilder sslMultipleProtocol(String[] sslMultipleProtocol) {
        proxySettings.setSslMultipleProtocol(sslMultipleProtocol);
        return this;
    }

    public ProxyBuilder vpnClient(VpnClient vpnClient) {
        proxySettings.setVpnClient(vpnClient);
        return this;
    }
}
