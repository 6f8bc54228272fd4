/*
 * Holds a game-related JSON body filled by Gson: each private field is bound to the key named in
 * its @SerializedName and read back through a matching getter, with no setters or constructor
 * logic. It declares the same eleven keys as InviteGameBody, so both types can parse the same
 * payload shape. A key missing from the JSON leaves its field null.
 */
package com.gartabex.network.responses;

import com.google.gson.annotations.SerializedName;

public class AcceptGameResponseBody {

    @SerializedName("gameID")
    private String gameID;

    @SerializedName("invitedJid")
    private String invitedJid;

    @SerializedName("inviterJid")
    private String inviterJid;

    @SerializedName("jid")
    private String jid;

    /**
     * Both key fields, like the image fields, are kept as the raw strings received; nothing here
     * decodes or checks them.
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
