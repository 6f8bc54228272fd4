/*
 * Groups four configuration sections of one JSON response, each bound by Gson from its snake_case
 * key to a typed object (LastSeenValues, RateUs, VoIpSettings, XmppSettings). A section absent
 * from the JSON makes its getter return null, so callers must check before reading nested values.
 */
package com.gartabex.network.responses;

import com.google.gson.annotations.SerializedName;

public class ConfigurationResponseData {

    @SerializedName("last_seen")
    private LastSeenValues lastSeenValues;

    @SerializedName("rate_us_settings")
    private RateUs rateUs;

    @SerializedName("voip_settings")
    private VoIpSettings voIpSettings;

    @SerializedName("xmpp_settings")
    private XmppSettings xmppSettings;

    public LastSeenValues getLastSeenValues() {
        return lastSeenValues;
    }

    public RateUs getRateUs() {
        return rateUs;
    }

    public VoIpSettings getVoIpSettings() {
        return voIpSettings;
    }

    public XmppSettings getXmppSettings() {
        return xmppSettings;
    }
}
