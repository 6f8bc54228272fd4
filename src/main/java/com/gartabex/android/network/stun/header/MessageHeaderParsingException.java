package com.gartabex.android.network.stun.header;

/**
 * Thrown when a STUN message header can't be read.
 */
public class MessageHeaderParsingException extends Exception {

    public MessageHeaderParsingException(String message) {
        super(message);
    }
}
