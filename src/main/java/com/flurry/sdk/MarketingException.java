package com.flurry.sdk;

/**
 * Thrown when a marketing component is used without being set up as the SDK requires.
 */
public class MarketingException extends RuntimeException {
    public MarketingException(String message) {
        super(message);
    }
}
