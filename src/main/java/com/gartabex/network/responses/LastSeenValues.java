/*
 * Three long settings parsed by Gson from the "last_seen" section of ConfigurationResponseData;
 * each is 0 when its key is missing, and no unit or range is enforced here.
 */
package com.gartabex.network.responses;

import com.google.gson.annotations.SerializedName;

public class LastSeenValues {
    @SerializedName("fetch_frequency")
    private long fetchFrequency;

    @SerializedName("online_delta")
    private long onlineDelta;

    @SerializedName("post_frequency")
    private long postFrequency;

    public long getFetchFrequency() {
        return fetchFrequency;
    }

    public long getOnlineDelta() {
        return onlineDelta;
    }

    public long getPostFrequency() {
        return postFrequency;
    }
}
