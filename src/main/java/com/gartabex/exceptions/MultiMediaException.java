package com.gartabex.exceptions;

/**
 * Media could not be prepared or uploaded.
 */
public class MultiMediaException extends Exception {

    public MultiMediaException() {
    }

    public MultiMediaException(Throwable cause) {
        super(cause);
    }
}
