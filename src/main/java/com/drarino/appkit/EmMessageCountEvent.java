/*
 * Event carrying a message count and app session ID under the Gson keys "mc" and "ss". It is sent
 * with Eventual priority under the topic "message-send".
 */
package com.drarino.appkit;

import com.google.gson.annotations.SerializedName;

class EmMessageCountEvent extends EmEvent {
    @SerializedName("ss")
    protected String _appSessionID;
    @SerializedName("mc")
    private int _messageCount;

    EmMessageCountEvent(int messageCount, String appSessionID) {
        this._messageCount = messageCount;
        this._appSessionID = appSessionID;
    }

    @Override
    EmEventPriority getEventPriority() {
        return EmEventPriority.Eventual;
    }

    @Override
    String getTopic() {
        return "message-send";
    }
}
