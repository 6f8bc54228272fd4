/*
 * Gson unwraps the "_embedded" object into ConversationsResponse.MessageData; the private
 * constructor leaves Gson as the only way to build it.
 */
package com.gartabex.network.responses;

import com.google.gson.annotations.SerializedName;

public class ConversationHistory {

    @SerializedName("_embedded")
    private ConversationsResponse.MessageData data;

    private ConversationHistory() {

    }
    public ConversationsResponse.MessageData getData() {
        return data;
    }
}
