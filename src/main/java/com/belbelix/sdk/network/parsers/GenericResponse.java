/*
 * Parses a response body that needs only the common status, message and handshake fields.
 * GenericResponseParser lets the ResponseParser base class validate the JSON in its constructor.
 * Its build() then reaches create(), which passes the checked values to the private constructor
 * through buildResponse.
 */
package com.belbelix.sdk.network.parsers;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.base.ExpiringToken;
import com.belbelix.sdk.mediation.ResponseStatus;

/**
 * A GenericResponse model
 */
public class GenericResponse extends ParsedResponse {

  private GenericResponse(@NonNull final ResponseStatus status, @Nullable final String message,
      @Nullable final ExpiringToken handshake) {
    super(status, message, handshake);
  }

  public static class GenericResponseParser
      extends ParsedResponse.ResponseParser<GenericResponse> {

    public GenericResponseParser(@NonNull final String responseBody)
        throws ResponseParsingException {
      super(responseBody);
    }

    @NonNull
    @Override
    protected GenericResponse create(@NonNull final ResponseStatus status,
        @Nullable final String message, @Nullable final ExpiringToken handshake) {
      return buildResponse(status, message, handshake);
    }

    /**
     * Called only from create(); it adds nothing beyond the fields ParsedResponse already keeps.
     */
    @NonNull
    protected GenericResponse buildResponse(@NonNull final ResponseStatus status,
        @Nullable final String message, @Nullable final ExpiringToken handshake) {
      return new GenericResponse(status, message, handshake);
    }
  }
}
