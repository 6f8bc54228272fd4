/*
 * Request body that Gson writes as a JSON object of a session ID and the receiver's image URL and
 * encryption key, each under its annotated key.
 */
package com.gartabex.network.requests;

import com.google.gson.annotations.SerializedName;

public class AcceptGameBody {
    @SerializedName("sessionID")
    private String sessionID;

    @SerializedName("receiverImageURL")
    private String receiverImageURL;

    @SerializedName("receiverEncryptionKey")
    private String receiverEncryptionKey;

    public AcceptGameBody(String sessionID, String receiverImageURL, String receiverEncryptionKey) {
        this.sessionID = sessionID;
        this.receiverImageURL = receiverImageURL;
        this.receiverEncryptionKey = receiverEncryptionKey;
    }
}
