/*
 * Event logged when a chat receives content identified by its asset URL. It extends EmEvent
 * directly, so it carries only the chat ID, participant count, URL and a timestamp rather than the
 * content-event fields.
 */
package com.drarino.appkit;

import android.view.View;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

public class EmContentRecieveEvent extends EmEvent {
    @SerializedName("au")
    private String _assetUrl;
    @SerializedName("ch")
    private String _chatID;
    @SerializedName("cp")
    private Integer _numChatParticipants;
    @SerializedName("as")
    private BigDecimal _timestamp;
    protected transient View _view;

    public EmContentRecieveEvent(EmChat emChat, String assetUrl, View view) {
        this(emChat, assetUrl, view, System.currentTimeMillis());
    }

    public EmContentRecieveEvent(EmChat emChat, String assetUrl, View view, long receiveTimestamp) {
        if (emChat != null) {
            this._chatID = emChat.getChatID();
            this._numChatParticipants = emChat.getNumberOfParticipants();
        }
        this._assetUrl = assetUrl;
        this._view = view;
        this._timestamp = new BigDecimal(receiveTimestamp);
    }

    void clearView() {
        this._view = null;
    }

    /**
     * Equal when asset URLs match ignoring case; a null URL throws, and the catch falls back to
     * the superclass comparison.
     */
    public boolean equals(Object other) {
        try {
            if (other instanceof EmContentRecieveEvent) {
                return getAssetUrl().equalsIgnoreCase(((EmContentRecieveEvent) other).getAssetUrl());
            }
            return super.equals(other);
        } catch (Exception e) {
            return super.equals(other);
        }
    }

    String getAssetUrl() {
        return this._assetUrl;
    }

    /**
     * Only events whose URL names the kit's current environment get Eventual priority; all others
     * get Never.
     */
    EmEventPriority getEventPriority() {
        return isForCurrentEnvironment() ? EmEventPriority.Eventual : EmEventPriority.Never;
    }

    String getTopic() {
        return "con-receive";
    }

    View getView() {
        return this._view;
    }

    /**
     * Looks for "env=" followed by the Gson JSON form of the kit environment, lower-casing both
     * strings so that case differences don't matter.
     */
    boolean isForCurrentEnvironment() {
        return this._assetUrl.toLowerCase().contains(new StringBuilder("env=").append(EmService.getGson().toJson(EmKit.getKitEnvironment())).toString().toLowerCase());
    }
}
