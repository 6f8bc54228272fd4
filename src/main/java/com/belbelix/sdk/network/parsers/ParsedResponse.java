/*
 * Base for the parsed server responses, holding the status, optional message and optional
 * handshake token they share. ResponseParser reads these fields from the JSON body in its
 * constructor and throws ResponseParsingException on bad input. Subclass parsers then read their
 * own keys from the json field. build() builds the handshake token and hands the results to the
 * subclass's create().
 */
package com.belbelix.sdk.network.parsers;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.base.ExpiringToken;
import com.belbelix.sdk.mediation.ResponseStatus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "facade" response that all other parsed responses extend.
 */
public abstract class ParsedResponse {

  @Nullable private final ExpiringToken handshake;

  @Nullable private final String message;

  @NonNull private final ResponseStatus status;

  ParsedResponse(@NonNull final ResponseStatus status, @Nullable final String message,
      @Nullable final ExpiringToken handshake) {
    this.status = status;
    this.message = message;
    this.handshake = handshake;
  }

  @Nullable
  public ExpiringToken getHandshake() {
    return handshake;
  }

  @Nullable
  public String getMessage() {
    return message;
  }

  @NonNull
  public ResponseStatus getStatus() {
    return status;
  }


  /**
   * Abstract Builder class for all response parsers.
   */
  abstract static class ResponseParser<T> {

    /**
     * Package-visible so subclass parsers can read their extra keys from the same parsed object.
     */
    @NonNull final JSONObject json;

    @Nullable ResponseStatus status;

    @Nullable ExpiringToken.ExpiringTokenBuilder handshake;

    @Nullable String message;

    ResponseParser(@NonNull final String responseBody)
        throws ResponseParsingException {
      // Any JSONException raised here, such as for a body that is not a JSON object, is rethrown
      // as ResponseParsingException carrying the raw body.
      try {
        json = new JSONObject(responseBody);

        status = ResponseStatus.parse(json.optString("status", null));
        if (json.optJSONObject("handshake") != null) {
          handshake = new ExpiringToken.ExpiringTokenBuilder(json.optJSONObject("handshake"));
        }
        message = json.optString("message", null);
      } catch (JSONException e) {
        throw new ResponseParsingException("Couldn't parse response: [" + responseBody + "]", e);
      }

      // A status that ResponseStatus.parse cannot map is null and is rejected. OK and EMPTY
      // responses also need a handshake object, while other statuses may omit it.
      if (status == null) {
        throw new ResponseParsingException("Received response with [unknown] status");
      } else if ((status == ResponseStatus.OK || status == ResponseStatus.EMPTY)
          && handshake == null) {
        throw new ResponseParsingException("Response haven't: [handshake]");
      }
    }

    @NonNull
    public T build() {
      if (status == null) {
        throw new IllegalStateException();
      }

      // in case it's ResponseStatus.ERROR ignore handshake
      if (status == ResponseStatus.ERROR) {
        handshake = null;
      }

      // handshake check
      if ((status == ResponseStatus.OK || status == ResponseStatus.EMPTY) && handshake == null) {
        throw new IllegalStateException();
      }

      // The handshake builder is built only here, so an ERROR response gets a null token even if
      // its body had one.
      return create(status, message, handshake == null ? null : handshake.build());
    }

    @NonNull
    protected abstract T create(@NonNull ResponseStatus status, @Nullable String message,
        @Nullable ExpiringToken handshake);
  }

}
