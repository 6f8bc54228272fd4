package com.gartabex.android.util;

import com.gartabex.data.Conversation;
import com.gartabex.data.Message;
import com.gartabex.data.User;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The local search index of messages: each indexed message's text, conversation and owner, by
 * message id.
 */
public class ConversationUtils {

    private static final Map<String, IndexedMessage> index = new LinkedHashMap<>();

    private static final class IndexedMessage {
        final String text;
        final String conversationId;
        final String userId;

        IndexedMessage(String text, String conversationId, String userId) {
            this.text = text;
            this.conversationId = conversationId;
            this.userId = userId;
        }
    }

    /** Adds the message to the index, replacing an earlier entry of the same id. */
    public static void indexMessage(Message message, Conversation conversation, User user) {
        if (message == null || message.getId() == null) {
            return;
        }
        String text = message.getContent() == null ? null : message.getContent().getText();
        String conversationId = conversation != null ? conversation.getId() : message.getConversationId();
        synchronized (index) {
            index.put(message.getId(), new IndexedMessage(text, conversationId, user == null ? null : user.getUserId()));
        }
    }

    /** Drops the message of the id from the index. */
    public static void removeIndexedMessage(String messageId) {
        synchronized (index) {
            index.remove(messageId);
        }
    }
}
