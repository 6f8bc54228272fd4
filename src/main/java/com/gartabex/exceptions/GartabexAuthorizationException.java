package com.gartabex.exceptions;

/**
 * The server refused the call's ticket (401 or 403).
 */
public class GartabexAuthorizationException extends Exception {

    public GartabexAuthorizationException(String message) {
        super(message);
    }
}
