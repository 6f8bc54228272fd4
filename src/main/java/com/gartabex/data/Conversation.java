package com.gartabex.data;

import java.util.List;

public interface Conversation {

    /**
     * A one-to-one conversation.
     */
    int TYPE_NON_MULTICONVERSATION = 1;

    /**
     * A group conversation (stored as type 2).
     */
    int TYPE_MULTICONVERSATION = 2;

    String getId();

    int getType();

    String getTopic();

    List<ContactMethod> getContactMethods();

    String getGroupConversationAvatarUrl();

    int getNrOfUnreadConversationMessages();

    /**
     * When the conversation last saw activity (milliseconds); conversations list newest first.
     */
    long getLastActivityTimestamp();
}
