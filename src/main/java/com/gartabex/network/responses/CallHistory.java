/*
 * Gson unwraps the "_embedded" JSON object into CallLogResponse.CallLogData, reachable only
 * through getData; the private constructor blocks direct construction.
 */
package com.gartabex.network.responses;

import com.google.gson.annotations.SerializedName;

public class CallHistory {

    @SerializedName("_embedded")
    private CallLogResponse.CallLogData data;

    private CallHistory() {

    }

    public CallLogResponse.CallLogData getData() {
        return data;
    }
}
