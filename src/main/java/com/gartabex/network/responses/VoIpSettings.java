/*
 * Settings parsed by Gson from the "voip_settings" section: a proxy address array and port, a STUN
 * server string and two flags. Missing keys give a null array or string, port 0 and false flags,
 * and getAddresses returns the parsed array itself.
 */
package com.gartabex.network.responses;

import com.google.gson.annotations.SerializedName;

public class VoIpSettings {
    @SerializedName("proxy_addresses")
    private String[] addresses;

    @SerializedName("proxy_port")
    private long port;

    @SerializedName("stun_srv")
    private String stuntSeverAddress;

    @SerializedName("stun_enable")
    private boolean isStutnServerEnabled;

    @SerializedName("tls_enabled")
    private boolean isTLSEnabled;

    public String[] getAddresses() {
        return addresses;
    }

    public long getPort() {
        return port;
    }

    public String getStuntSeverAddress() {
        return stuntSeverAddress;
    }

    public boolean isStutnServerEnabled() {
        return isStutnServerEnabled;
    }

    public boolean isTLSEnabled() {
        return isTLSEnabled;
    }
}
