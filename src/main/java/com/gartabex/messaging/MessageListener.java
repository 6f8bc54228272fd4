package com.gartabex.messaging;

/**
 * Registered with MessageService.addListener to hear of conversations and messages.
 */
public interface MessageListener {
}
