/*
 * Turns a response body into a BasicResponse that adds no fields of its own and carries only the
 * status, raw text and handshake kept by ParsedResponse. BasicResponseParser hands the body to
 * ResponseParser. Its create hook forwards to createResponse, which returns the concrete type and
 * can be overridden.
 */
package com.belbelix.sdk.network.parsers;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.base.ExpiringToken;
import com.belbelix.sdk.mediation.ResponseStatus;

/**
 * This class represents a basic response from a given endpoint.
 */
public class BasicResponse extends ParsedResponse {

    /**
     * Private, so new instances come from BasicResponseParser.createResponse.
     */
    private BasicResponse(@NonNull ResponseStatus status, @Nullable String rawResponse, @Nullable ExpiringToken handshake) {
        super(status, rawResponse, handshake);
    }


    public static class BasicResponseParser extends ResponseParser {

        /**
         * @param responseText response's body
         * @throws ResponseParsingException
         */
        public BasicResponseParser(@NonNull String responseText) throws ResponseParsingException {
            super(responseText);
        }

        @Override
        @NonNull
        protected Object create(@NonNull ResponseStatus status, @Nullable String responseText, @Nullable ExpiringToken handshake) {
            // Delegates so that callers using createResponse get BasicResponse rather than Object.
            return createResponse(status, responseText, handshake);
        }

        @NonNull
        protected BasicResponse createResponse(@NonNull ResponseStatus status, @Nullable String responseText, @Nullable ExpiringToken handshake) {
            return new BasicResponse(status, responseText, handshake);
        }
    }
}
