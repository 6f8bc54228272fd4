package com.drarino.appkit.exception;

/**
 * A content API call that failed: the HTTP status (null when the call never got an answer) and
 * the server's or the transport's message.
 */
public class EmApiRequestException extends RuntimeException {
    private final Integer _code;

    public EmApiRequestException(Integer code, String message) {
        super(message);
        _code = code;
    }

    public Integer getCode() {
        return _code;
    }
}
