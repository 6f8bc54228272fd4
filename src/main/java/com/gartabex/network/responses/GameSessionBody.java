/*
 * Read-only view of a game session JSON body filled by Gson, each field bound to the identically
 * named key. It shares gameID, jid, sessionID, state and userID with InviteGameBody but adds
 * conversationID and an "updated" long, which stays 0 when the key is absent.
 */
package com.gartabex.network.responses;

import com.google.gson.annotations.SerializedName;

public class GameSessionBody {
    @SerializedName("conversationID")
    private String conversationID;

    @SerializedName("gameID")
    private String gameID;

    @SerializedName("jid")
    private String jid;

    @SerializedName("sessionID")
    private String sessionID;

    @SerializedName("state")
    private String state;

    @SerializedName("updated")
    private long updated;

    @SerializedName("userID")
    private String userID;

    public String getConversationID() {
        return conversationID;
    }

    public String getGameID() {
        return gameID;
    }

    public String getJid() {
        return jid;
    }

    public String getSessionID() {
        return sessionID;
    }

    public String getState() {
        return state;
    }

    public long getUpdated() {
        return updated;
    }

    public String getUserID() {
        return userID;
    }
}
