package com.gartabex.messaging;

/**
 * Registered with MessageService to hear of messages that arrived by push.
 */
public interface MessageServicePushNotificationListener {
}
