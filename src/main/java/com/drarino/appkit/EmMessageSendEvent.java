package com.drarino.appkit;

/**
 * Event for a message sent in a chat, with a generated message ID. It has Never priority and the
 * topic "message-event".
 */
public class EmMessageSendEvent extends EmEvent {
    private EmChat _chat;
    private String _message;
    private String _messageID;

    public EmMessageSendEvent(String message, EmChat chat) {
        this._messageID = EmGuid.generateGuid();
        this._message = message;
        this._chat = chat;
    }

    String getChatID() {
        // Requires a non-null chat; the ID is read from it on each call.
        return _chat.getChatID();
    }

    @Override
    EmEventPriority getEventPriority() {
        return EmEventPriority.Never;
    }

    String getMessage() {
        return _message;
    }

    String getMessageID() {
        return _messageID;
    }

    @Override
    String getTopic() {
        return "message-event";
    }
}
