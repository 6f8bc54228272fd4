package com.gartabex.android.network.stun;

import java.net.InetAddress;

/**
 * What a STUN discovery found: the local address asked from and the public (mapped) address the
 * server saw, or that UDP to the server is blocked (no answer).
 */
public class DiscoveryInfo {

    private final InetAddress localIP;
    private InetAddress publicIP;
    private int publicPort;
    private boolean blockedUDP;

    public DiscoveryInfo(InetAddress localIP) {
        this.localIP = localIP;
    }

    public InetAddress getPublicIP() {
        return publicIP;
    }

    void setPublic(InetAddress publicIP, int publicPort) {
        this.publicIP = publicIP;
        this.publicPort = publicPort;
    }

    public boolean isBlockedUDP() {
        return blockedUDP;
    }

    void setBlockedUDP() {
        blockedUDP = true;
    }

    @Override
    public String toString() {
        return "local " + (localIP != null ? localIP.getHostAddress() : "any")
                + (blockedUDP ? ", UDP blocked" : ", public " + (publicIP != null ? publicIP.getHostAddress() + ":" + publicPort : "unknown"));
    }
}
