/*
 * Response for call-history pages, parsed into CallHistory; CallLogData maps a "callLogs" array to
 * raw JsonObjects.
 */
package com.gartabex.network.responses;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A page of call history.
 */
public class CallLogResponse extends Response {

    public static class CallLogData {
        @SerializedName("callLogs")
        private List<JsonObject> callLogs;

        /**
         * Null when the JSON had no "callLogs" field, as Gson leaves absent fields unset.
         */
        public List<JsonObject> getCallLogs() {
            return callLogs;
        }
    }

    @Override
    public Class<?> getResponseBodyClass() {
        return CallHistory.class;
    }
}
