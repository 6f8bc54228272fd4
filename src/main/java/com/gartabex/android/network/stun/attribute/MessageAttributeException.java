package com.gartabex.android.network.stun.attribute;

/**
 * Thrown when an attribute of a STUN message is malformed or missing.
 */
public class MessageAttributeException extends Exception {

    public MessageAttributeException(String message) {
        super(message);
    }
}
