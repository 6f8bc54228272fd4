/*
 * Serializable holder for one chat message. MessageServiceImpl fills it through the setters when
 * it sends a message, receives one, reads push data or fetches history, and the getters feed the
 * database and the wrapper. MultiMediaMessage and NpConvoMessage extend it with fields of their
 * own.
 */
package com.gartabex.data;

import java.io.Serializable;

/**
 * A chat message. A message status of 4 or more counts as received.
 */
public class Message implements Serializable {

    /**
     * The body of a message.
     */
    public static class Content implements Serializable {
        private String text;

        public Content() {
        }

        public Content(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    private String id;

    private String conversationId;

    private ContactMethod author;

    /**
     * Null until setContent is called. MessageServiceImpl's sending paths set it, and every medium
     * after the first in a batch gets empty text.
     */
    private Content content;

    /**
     * Holds one of MessageServiceImpl's STATUS_ values, from -1 (failed) up to 5 (received and
     * read); the default of 0 equals STATUS_SENDING.
     */
    private int messageStatus;

    /**
     * For outgoing messages this is System.currentTimeMillis() taken when the send runs; for
     * pushed and fetched messages it is the value the push or the server gave.
     */
    private long timestamp;

    /**
     * True for a copy kept on this device only (not yet on the server).
     */
    private boolean local;

    private int messageType;

    public String getId() {
        return id;
    }

    public String getConversationId() {
        return conversationId;
    }

    public ContactMethod getAuthor() {
        return author;
    }

    public Content getContent() {
        return content;
    }

    public int getMessageStatus() {
        return messageStatus;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isLocal() {
        return local;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setContent(Content content) {
        this.content = content;
    }

    public void setMessageStatus(int messageStatus) {
        this.messageStatus = messageStatus;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public void setAuthor(ContactMethod author) {
        this.author = author;
    }
}
