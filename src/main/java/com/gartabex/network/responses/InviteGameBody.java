/*
 * Read-only holder of a game-related JSON body, filled by Gson through the @SerializedName keys
 * and exposed only through getters. It declares the same eleven keys as AcceptGameResponseBody, so
 * the two types can parse the same payload; GameSessionBody covers a subset of them plus
 * conversationID and updated.
 */
package com.gartabex.network.responses;

import com.google.gson.annotations.SerializedName;

public class InviteGameBody {
    @SerializedName("gameID")
    private String gameID;

    @SerializedName("invitedJid")
    private String invitedJid;

    @SerializedName("inviterJid")
    private String inviterJid;

    @SerializedName("jid")
    private String jid;

    /**
     * The sender and receiver key and image strings are passed through as received; missing keys
     * leave them null.
     */
    @SerializedName("receiverEncryptionKey")
    private String receiverEncryptionKey;

    @SerializedName("receiverImageURL")
    private String receiverImageURL;

    @SerializedName("senderEncryptionKey")
    private String senderEncryptionKey;

    @SerializedName("senderImageURL")
    private String senderImageURL;

    @SerializedName("sessionID")
    private String sessionID;

    @SerializedName("state")
    private String state;

    @SerializedName("userID")
    private String userID;

    public String getGameID() {
        return gameID;
    }

    public String getInvitedJid() {
        return invitedJid;
    }

    public String getInviterJid() {
        return inviterJid;
    }

    public String getJid() {
        return jid;
    }

    public String getReceiverEncryptionKey() {
        return receiverEncryptionKey;
    }

    public String getReceiverImageURL() {
        return receiverImageURL;
    }

    public String getSenderEncryptionKey() {
        return senderEncryptionKey;
    }

    public String getSenderImageURL() {
        return senderImageURL;
    }

    public String getSessionID() {
        return sessionID;
    }

    public String getState() {
        return state;
    }

    public String getUserID() {
        return userID;
    }
}
