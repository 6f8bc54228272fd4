package com.gartabex.network.responses;

import com.google.gson.annotations.SerializedName;

/**
 * Groups the configuration sections by their snake_case JSON keys. Each section is null when its
 * key is missing, so callers must check it before reading.
 */
public class ConfigurationResponseData {

    @SerializedName("last_seen")
    private ConfigurationResponse.LastSeenValues lastSeenValues;

    @SerializedName("rate_us_settings")
    private ConfigurationResponse.RateUs rateUs;

    @SerializedName("voip_settings")
    private ConfigurationResponse.VoIpSettings voIpSettings;

    @SerializedName("xmpp_settings")
    private ConfigurationResponse.XmppSettings xmppSettings;

    public ConfigurationResponse.LastSeenValues getLastSeenValues() {
        return lastSeenValues;
    }

    public ConfigurationResponse.RateUs getRateUs() {
        return rateUs;
    }

    public ConfigurationResponse.VoIpSettings getVoIpSettings() {
        return voIpSettings;
    }

    public ConfigurationResponse.XmppSettings getXmppSettings() {
        return xmppSettings;
    }
}
