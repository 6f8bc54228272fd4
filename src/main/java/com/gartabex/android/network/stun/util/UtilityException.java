package com.gartabex.android.network.stun.util;

/**
 * Thrown when a STUN address can't be turned into an InetAddress.
 */
public class UtilityException extends Exception {

    public UtilityException(String message) {
        super(message);
    }
}
