/*
 * Models a response that carries only the common status, message and handshake.
 * SimpleResponseParser hands the body to the ResponseParser constructor, which rejects bad JSON,
 * an unknown status or a missing handshake. Its build() ends in create(), which makes the
 * SimpleResponse through buildResponse.
 */
package com.belbelix.sdk.network.parsers;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.base.ExpiringToken;
import com.belbelix.sdk.mediation.ResponseStatus;

/**
 * A SimpleResponse model
 */
public class SimpleResponse extends ParsedResponse {

  private SimpleResponse(@NonNull final ResponseStatus status, @Nullable final String message,
      @Nullable final ExpiringToken handshake) {
    super(status, message, handshake);
  }

  public static class SimpleResponseParser extends ParsedResponse.ResponseParser<SimpleResponse> {

    public SimpleResponseParser(@NonNull final String responseBody)
        throws ResponseParsingException {
      super(responseBody);
    }

    @NonNull
    @Override
    protected SimpleResponse create(@NonNull final ResponseStatus status,
        @Nullable final String message, @Nullable final ExpiringToken handshake) {
      return buildResponse(status, message, handshake);
    }

    /**
     * Only create() calls this; it adds no fields beyond those ParsedResponse keeps.
     */
    @NonNull
    protected SimpleResponse buildResponse(@NonNull final ResponseStatus status,
        @Nullable final String message, @Nullable final ExpiringToken handshake) {
      return new SimpleResponse(status, message, handshake);
    }
  }
}
