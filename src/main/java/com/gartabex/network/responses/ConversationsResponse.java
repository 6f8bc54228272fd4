/*
 * Response for message-history pages, parsed into ConversationHistory; MessageData maps a
 * "messages" array to raw JsonObjects.
 */
package com.gartabex.network.responses;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A page of message history.
 */
public class ConversationsResponse extends Response {

    public static class MessageData {
        @SerializedName("messages")
        private List<JsonObject> messages;

        /**
         * Null when the JSON had no "messages" field, as Gson leaves absent fields unset.
         */
        public List<JsonObject> getMessages() {
            return messages;
        }
    }

    @Override
    public Class<?> getResponseBodyClass() {
        return ConversationHistory.class;
    }
}
