/*
 * Request body carrying a session ID, a JID and a state string, each written by Gson under its
 * annotated key.
 */
package com.gartabex.network.requests;

import com.google.gson.annotations.SerializedName;

public class UpdateGameBody {
    @SerializedName("sessionID")
    private String sessionID;

    @SerializedName("jid")
    private String jid;

    @SerializedName("state")
    private String state;

    public UpdateGameBody(String sessionID, String jid, String state) {
        this.sessionID = sessionID;
        this.jid = jid;
        this.state = state;
    }
}
