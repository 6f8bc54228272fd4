package com.gartabex.data.impl;

/**
 * A media item waiting to be sent with a message.
 */
public class PendingMultiMediaMessage {
}
