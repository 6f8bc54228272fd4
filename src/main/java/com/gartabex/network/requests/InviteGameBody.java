/*
 * Request body naming two JIDs, the inviter and the invited, plus the sender's image URL and
 * encryption key, each written by Gson under the annotated key.
 */
package com.gartabex.network.requests;

import com.google.gson.annotations.SerializedName;

public class InviteGameBody {
    @SerializedName("inviterJid")
    private String inviterJid;

    @SerializedName("invitedJid")
    private String invitedJid;

    @SerializedName("senderImageURL")
    private String senderImageURL;

    @SerializedName("senderEncryptionKey")
    private String senderEncryptionKey;

    /**
     * Both JIDs come first, inviter before invited.
     */
    public InviteGameBody(String inviterJid, String invitedJid, String senderImageURL, String senderEncryptionKey) {
        this.inviterJid = inviterJid;
        this.invitedJid = invitedJid;
        this.senderImageURL = senderImageURL;
        this.senderEncryptionKey = senderEncryptionKey;
    }
}
