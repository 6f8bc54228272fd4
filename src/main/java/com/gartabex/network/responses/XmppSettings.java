/*
 * Two long retry settings parsed by Gson from the "xmpp_settings" section; each reads 0 when its
 * key is missing, and no range is checked.
 */
package com.gartabex.network.responses;

import com.google.gson.annotations.SerializedName;

public class XmppSettings {
    @SerializedName("retry_cap")
    private long retryCap;

    @SerializedName("retry_frequency")
    private long retryFrequency;

    public long getRetryCap() {
        return retryCap;
    }

    public long getRetryFrequency() {
        return retryFrequency;
    }
}
