/*
 * Event recording a language-module tag for one message in a chat, with short Gson keys. It is
 * stamped with the creation time and a fresh tag ID, sent with Eventual priority on the K_LOG
 * stream under the topic "lm-tag".
 */
package com.drarino.appkit;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

class EmLanguageModuleTagEvent extends EmEvent {
    @SerializedName("cr")
    protected String _categoryID;
    @SerializedName("ch")
    protected String _chatID;
    @SerializedName("el")
    protected String _elementID;
    @SerializedName("me")
    protected String _messageID;
    @SerializedName("pa")
    protected String _patternID;
    @SerializedName("ta")
    protected String _tagID;
    @SerializedName("as")
    private BigDecimal _timestamp;

    EmLanguageModuleTagEvent(String messageID, String chatID, String patternID, String elementID, String categoryID) {
        // Milliseconds since the epoch, held as a BigDecimal so Gson writes it as a plain number.
        _timestamp = new BigDecimal(System.currentTimeMillis());
        _tagID = EmGuid.generateGuid();

        this._messageID = messageID;
        this._chatID = chatID;
        this._patternID = patternID;
        this._elementID = elementID;
        this._categoryID = categoryID;
    }

    @Override
    EmEventPriority getEventPriority() {
        return EmEventPriority.Eventual;
    }

    @Override
    EmStream.EmStreamType getStreamType() {
        return EmStream.EmStreamType.K_LOG;
    }

    @Override
    String getTopic() {
        return "lm-tag";
    }
}
