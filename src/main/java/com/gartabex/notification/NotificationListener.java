package com.gartabex.notification;

import com.gartabex.data.Conversation;
import com.gartabex.data.Message;

/**
 * Registered with MessageService to show a notification for a message.
 */
public interface NotificationListener {

    void onShowNotification(Conversation conversation, Message message);
}
