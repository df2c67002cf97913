/*
 * Serializable bag of proxy options with public fields and plain getters and setters, filled by
 * ProxyBuilder and carried to the service as JSON by TorvoVex.start(). The empty constructor
 * leaves every field at its Java default of 0, null or false. build() treats those defaults as
 * unset for most fields before handing the object out.
 */
package com.torvovex.config;

import com.torvovex.ClientProtocol;
import com.torvovex.VpnClient;
import com.torvovex.model.NetworkAddress;

import java.io.Serializable;

public class ProxySettings implements Serializable {

    public String httpHeader;
    public int headerCount;
    public DummyPacketConfig dummyPacketConfig;

    /**
     * Required: build() throws when this is null or its IP is empty.
     */
    public NetworkAddress serverAddress;
    /**
     * build() raises values below 10 here, and below 30 in httpSoTimeout, up to those minimums.
     */
    public int socketTimeOut;
    public int httpSoTimeout;
    public String cipher;
    public String[] sslMultipleProtocol;
    public ClientProtocol clientProtocol;
    /**
     * 0 means unset and becomes 5656 in build().
     */
    public int proxyPort;
    public String protocol;
    public VpnClient vpnClient;
    /**
     * Id under which TorvoVex posts its restart notification; build() leaves it at 0 if it was
     * never set.
     */
    public int notificationID;
    /**
     * When true on Android 8.0 and later, TorvoVex both starts and stops the service with
     * startForegroundService().
     */
    public boolean forceForegroundService;

    /**
     * ProxyBuilder starts from this empty object, and Gson uses a no-argument constructor when one
     * exists.
     */
    public ProxySettings() {
    }

    public String getCipher() {
        return cipher;
    }

    public ClientProtocol getClientProtocol() {
        return clientProtocol;
    }

    public DummyPacketConfig getDummyPacketConfig() {
        return dummyPacketConfig;
    }

    public int getHeaderCount() {
        return headerCount;
    }

    public String getHttpHeader() {
        return httpHeader;
    }

    public int getHttpSoTimeout() {
        return httpSoTimeout;
    }

    public int getNotificationID() {
        return notificationID;
    }

    public String getProtocol() {
        return protocol;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public NetworkAddress getServerAddress() {
        return serverAddress;
    }

    public int getSocketTimeOut() {
        return socketTimeOut;
    }

    /**
     * Returns the stored array itself, so callers share it with these settings.
     */
    public String[] getSslMultipleProtocol() {
        return sslMultipleProtocol;
    }

    public VpnClient getVpnClient() {
        return vpnClient;
    }

    public boolean isForceForegroundService() {
        return forceForegroundService;
    }

    public void setCipher(String cipher) {
        this.cipher = cipher;
    }

    public void setClientProtocol(ClientProtocol clientProtocol) {
        this.clientProtocol = clientProtocol;
    }

    public void setDummyPacketConfig(DummyPacketConfig dummyPacketConfig) {
        this.dummyPacketConfig = dummyPacketConfig;
    }

    public void setForceForegroundService(boolean forceForegroundService) {
        this.forceForegroundService = forceForegroundService;
    }

    public void setHeaderCount(int headerCount) {
        this.headerCount = headerCount;
    }

    public void setHttpHeader(String httpHeader) {
        this.httpHeader = httpHeader;
    }

    public void setHttpSoTimeout(int httpSoTimeout) {
        this.httpSoTimeout = httpSoTimeout;
    }

    public void setNotificationID(int notificationID) {
        this.notificationID = notificationID;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public void setServerAddress(NetworkAddress serverAddress) {
        this.serverAddress = serverAddress;
    }

    public void setSocketTimeOut(int socketTimeOut) {
        this.socketTimeOut = socketTimeOut;
    }

    public void setSslMultipleProtocol(String[] sslMultipleProtocol) {
        this.sslMultipleProtocol = sslMultipleProtocol;
    }

    public void setVpnClient(VpnClient vpnClient) {
        this.vpnClient = vpnClient;
    }
}
