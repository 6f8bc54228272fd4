/*
 * Turns a response body into a SimpleResponse2 that adds no fields and carries only the status,
 * raw text and handshake that ParsedResponse keeps. SimpleResponseParser passes the body to
 * ResponseParser, and its create hook forwards to the typed createResponse.
 */
package com.belbelix.sdk.network.parsers;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.base.ExpiringToken;
import com.belbelix.sdk.mediation.ResponseStatus;

/**
 * This class represents a basic response from a given endpoint.
 */
public class SimpleResponse2 extends ParsedResponse {

    /**
     * Private, so new instances come from SimpleResponseParser.createResponse.
     */
    private SimpleResponse2(@NonNull ResponseStatus status, @Nullable String rawResponse, @Nullable ExpiringToken handshake) {
        super(status, rawResponse, handshake);
    }


    public static class SimpleResponseParser extends ResponseParser {

        /**
         * @param responseText response's body
         * @throws ResponseParsingException
         */
        public SimpleResponseParser(@NonNull String responseText) throws ResponseParsingException {
            super(responseText);
        }

        @Override
        @NonNull
        protected Object create(@NonNull ResponseStatus status, @Nullable String responseText, @Nullable ExpiringToken handshake) {
            // Delegates so that callers using createResponse receive SimpleResponse2 rather than
            // Object.
            return createResponse(status, responseText, handshake);
        }

        @NonNull
        protected SimpleResponse2 createResponse(@NonNull ResponseStatus status, @Nullable String responseText, @Nullable ExpiringToken handshake) {
            return new SimpleResponse2(status, responseText, handshake);
        }
    }

}
