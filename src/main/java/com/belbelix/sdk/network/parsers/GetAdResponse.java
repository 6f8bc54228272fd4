/*
 * Parses an ad response whose optional "ad" object describes one command and turns it into a
 * ShowAdCommand. The constructor lets ResponseParser check the common fields and then reads "ad"
 * into a CommandEntry. Call setPlacementId before build() for the id to reach the command, because
 * buildResponse passes it as the command's token argument.
 */
package com.belbelix.sdk.network.parsers;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.base.ExpiringToken;
import com.belbelix.sdk.base.ShowAdCommand;
import com.belbelix.sdk.mediation.ResponseStatus;

public class GetAdResponse extends ParsedResponse {

  /**
   * Null when the response had no usable ad entry.
   */
  @Nullable private final ShowAdCommand mediationCommand;

  private GetAdResponse(@NonNull final ResponseStatus status, @Nullable final String message,
      @Nullable final ExpiringToken handshake, @Nullable final ShowAdCommand command) {
    super(status, message, handshake);

    mediationCommand = command;
  }

  @Nullable
  public ShowAdCommand getMediationCommand() {
    return mediationCommand;
  }

  public static class GetAdResponseBuilder extends ResponseParser<GetAdResponse> {

    @Nullable private MediationResponse.CommandHolder.CommandEntry adData;

    @Nullable private String placementId;

    public GetAdResponseBuilder(@NonNull final String responseBody) throws ResponseParsingException {
      super(responseBody);

      // An absent or non-object "ad" leaves adData null; buildResponse then uses an empty entry
      // instead.
      if (json.optJSONObject("ad") != null) {
        adData = new MediationResponse.CommandHolder.CommandEntry(json.optJSONObject("ad"));
      }
    }

    /**
     * Sets the id of the place which this response is associated with. Usually it will used to
     * construct a {@link com.belbelix.sdk.base.MediationCommand} instance.
     *
     * @param placeId The id of the associated place
     * @return this GetAdResponseBuilder
     */
    @NonNull
    public GetAdResponseBuilder setPlacementId(@Nullable final String placeId) {
      this.placementId = placeId;
      return this;
    }

    @NonNull
    @Override
    protected GetAdResponse create(@NonNull final ResponseStatus status,
        @Nullable final String message, @Nullable final ExpiringToken handshake) {
      return buildResponse(status, message, handshake);
    }

    @NonNull
    protected GetAdResponse buildResponse(@NonNull final ResponseStatus status,
        @Nullable final String message, @Nullable final ExpiringToken handshake) {

      // An empty entry yields a holder with no factory, so createCommand returns null and the cast
      // of null passes. Any entry that is present must produce a ShowAdCommand for the cast to
      // succeed.
      if (adData == null) {
        adData = new MediationResponse.CommandHolder.CommandEntry();
      }

      return new GetAdResponse(status, message, handshake,
          (ShowAdCommand) adData.toCommandHolder().createCommand(placementId));
    }
  }
}
