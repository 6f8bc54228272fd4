/*
 * Parses a mediation response into an ordered list of mediation commands plus placement settings.
 * MediationResponseBuilder reads the "mediation" array into CommandEntry objects, each keeping a
 * builder for one command type. At build time every entry becomes a CommandHolder, whose factory
 * creates the command with the response's mediationToken. Entries whose command is unknown or
 * lacks its required fields give no factory and are dropped. The "adPlaceSettings" object becomes
 * PlaceSettings, with defaults when absent.
 */
package com.belbelix.sdk.network.parsers;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.belbelix.sdk.base.CommandType;
import com.belbelix.sdk.base.ExpiringToken;
import com.belbelix.sdk.base.GetClientAdCommand;
import com.belbelix.sdk.base.GetServerAdCommand;
import com.belbelix.sdk.base.MediationCommand;
import com.belbelix.sdk.base.ShowAdCommand;
import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.mediation.ResponseStatus;
import com.belbelix.sdk.nativeassets.model.NativeAdData;
import com.belbelix.sdk.network.parsers.PlaceSettings.PlaceSettingsBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A parsed Mediation Response model
 */
public class MediationResponse extends ParsedResponse {

  /**
   * Commands in the order of the "mediation" array, without the entries that produced no command.
   */
  @NonNull private final List<MediationCommand> mediationCommands;

  /**
   * Backs the interval and native video getters below.
   */
  @NonNull private final PlaceSettings settings;

  private MediationResponse(@NonNull final ResponseStatus status, @Nullable final String message,
      @Nullable final ExpiringToken handshake, @NonNull final List<MediationCommand> commands,
      @NonNull final PlaceSettings settings) {
    super(status, message, handshake);
    this.mediationCommands = Collections.unmodifiableList(commands);
    this.settings = settings;
  }

  /**
   * @return The delay interval
   */
  public int getDelayInterval() {
    // 0 when the response gave no delay interval.
    return settings.delayInterval;
  }

  /**
   * @return A list of mediation commands
   */
  @NonNull
  public List<MediationCommand> getMediationCommands() {
    return mediationCommands;
  }

  /**
   * @return The refresh interval
   */
  public int getRefreshInterval() {
    // -1 when the response gave no refresh interval.
    return settings.refreshInterval;
  }

  public boolean isNativeVideoAllowed() {
    // False unless adPlaceSettings set nativeVideoAllowed to true.
    return settings.nativeVideoAllowed;
  }

  public static class MediationResponseBuilder extends ResponseParser<MediationResponse> {

    /**
     * Passed to every command as its token; null when the key is missing.
     */
    @Nullable final private String mediationToken;

    /**
     * Null when "mediation" is missing or empty; otherwise one entry per array element,
     * placeholders included.
     */
    @Nullable private List<CommandHolder.CommandEntry> commandEntries;

    @Nullable private PlaceSettingsBuilder placeSettings;

    public MediationResponseBuilder(@NonNull final String responseBody)
        throws ResponseParsingException {
      super(responseBody);

      final JSONArray mediationJSON = json.optJSONArray("mediation");
      // fill the [commands] parameter only when the length > 0
      if (mediationJSON != null && mediationJSON.length() > 0) {
        commandEntries = new ArrayList<>();
        for (int i = 0; i < mediationJSON.length(); i++) {
          final JSONObject entryJSON = mediationJSON.optJSONObject(i);
          // A non-object element still gets an empty entry, so the list length matches the array;
          // that entry later yields no command.
          commandEntries.add(entryJSON != null ? new CommandHolder.CommandEntry(entryJSON)
              : new CommandHolder.CommandEntry());
        }
      }

      if (json.optJSONObject("adPlaceSettings") != null) {
        placeSettings = new PlaceSettingsBuilder(json.optJSONObject("adPlaceSettings"));
      }

      mediationToken = json.optString("mediationToken", null);

      // Only OK responses must carry both the token and at least one entry; responses with other
      // statuses may omit them and build with an empty command list. The check counts placeholder
      // entries, so an OK response whose entries are all invalid still passes and ends with no
      // commands.
      if (status == ResponseStatus.OK) {
        if (mediationToken == null) {
          throw new ResponseParsingException("Response haven't: [mediationToken]");
        } else if (commandEntries == null || commandEntries.isEmpty()) {
          throw new ResponseParsingException("Response haven't: [mediation]");
        }
      }
    }

    @NonNull
    @Override
    protected MediationResponse create(@NonNull final ResponseStatus status,
        @Nullable final String message, @Nullable final ExpiringToken handshake) {
      return buildResponse(status, message, handshake);
    }

    @NonNull
    protected MediationResponse buildResponse(@NonNull final ResponseStatus status,
        @Nullable final String message, @Nullable final ExpiringToken handshake) {
      // A missing "adPlaceSettings" falls back to the builder defaults.
      if (placeSettings == null) {
        placeSettings = new PlaceSettingsBuilder();
      }

      final List<MediationCommand> commands = new ArrayList<>();
      if (commandEntries != null && !commandEntries.isEmpty()) {
        for (final CommandHolder.CommandEntry entry : commandEntries) {
          // createCommand returns null when the entry held no valid command, and such entries are
          // skipped.
          final MediationCommand commandHolder = entry.toCommandHolder().createCommand(mediationToken);
          if (commandHolder != null) {
            commands.add(commandHolder);
          }
        }
      }

      return new MediationResponse(status, message, handshake, commands, placeSettings.build());
    }
  }


  /**
   * Represents the specific command structure.
   */
  static class CommandHolder {

    /**
     * Null for an entry with no usable command, which makes createCommand return null.
     */
    @Nullable private final CommandFactory commandFactory;

    private CommandHolder(@Nullable final CommandFactory commandFactory) {
      this.commandFactory = commandFactory;
    }

    @Nullable
    MediationCommand createCommand(@Nullable final String placeId) {
      if (commandFactory == null) {
        return null;
      }
      return commandFactory.createCommand(placeId);
    }


    /**
     * Represents the entire command structure as returned by the SDK server.
     */
    public static class CommandEntry {

      /**
       * The constructor sets at most one of these three builders, chosen by the "command" value.
       */
      @Nullable private ClientAdCommandFactory.ClientAdBuilder clientAdEntry;

      @Nullable private ShowAdCommandFactory.ShowAdBuilder showAdEntry;

      @Nullable private ServerAdCommandFactory.ServerAdBuilder serverAdEntry;

      public CommandEntry() {
      }

      /**
       * Reads the "command" type and the "params" object. A type that CommandType.parse maps to
       * null, or missing params, logs a warning and leaves every builder null, so the entry later
       * gives no command.
       */
      public CommandEntry(@NonNull final JSONObject commandJSON) {
        final CommandType commandType = CommandType.parse(commandJSON.optString("command", null));
        final JSONObject commandParams = commandJSON.optJSONObject("params");
        if (commandType == null || commandParams == null) {
          Logger.warn(String.format("Skipping invalid command [%s]", commandJSON));
          return;
        }

        switch (commandType) {
          case GET_CLIENT_AD:
            clientAdEntry = new ClientAdCommandFactory.ClientAdBuilder(commandParams);
            break;
          case SHOW_AD:
            showAdEntry = new ShowAdCommandFactory.ShowAdBuilder(commandParams);
            break;
          case GET_SERVER_AD:
            serverAdEntry = new ServerAdCommandFactory.ServerAdBuilder(commandParams);
            break;
          // Reached for CommandType values that have no builder here; the entry stays empty.
          default:
            Logger.warn(String.format("Unknown command received [%s], skipping.", commandJSON));
            break;
        }

      }

      @NonNull
      CommandHolder toCommandHolder() {
        // Checks client, then server, then show. Each builder's build() may return null when its
        // required field is missing, which leaves the holder without a factory.
        if (clientAdEntry != null) {
          return new CommandHolder(clientAdEntry.build());
        } else if (serverAdEntry != null) {
          return new CommandHolder(serverAdEntry.build());
        } else if (showAdEntry != null) {
          return new CommandHolder(showAdEntry.build());
        }
        return new CommandHolder(null);
      }
    }


    /**
     * NetworkSettings container class.
     * Holds the raw network settings.
     */
    private static class SettingsMap {

      /**
       * Raw string settings handed to the command, read-only.
       */
      @NonNull private final Map<String, String> settingsMap;

      private SettingsMap(@NonNull final Map<String, String> settingsMap) {
        this.settingsMap = Collections.unmodifiableMap(settingsMap);
      }

      private static class NetworkSettings {

        @Nullable private Map<String, String> networkSettings;

        private NetworkSettings() {
          // Used when adNetworkSettings is absent, giving an empty map.
          networkSettings = Collections.emptyMap();
        }

        /**
         * Copies every top-level key; each value is read with optString, so numeric or nested
         * values are stored in string form.
         */
        private NetworkSettings(@NonNull final JSONObject settingsJSON) {
          networkSettings = new HashMap<>();
          Iterator<String> iterator = settingsJSON.keys();
          while (iterator.hasNext()) {
            String key = iterator.next();
            networkSettings.put(key, settingsJSON.optString(key));
          }
        }

        @NonNull
        private SettingsMap build() {
          if (networkSettings == null) {
            networkSettings = Collections.emptyMap();
          }
          return new SettingsMap(networkSettings);
        }
      }
    }


    /**
     * Turns a parsed command description into a MediationCommand, given the token or placement id
     * chosen by the caller.
     */
    private interface CommandFactory {

      @Nullable
      MediationCommand createCommand(@Nullable String placeId);
    }


    /**
     * ClientAd MediationCommand object factory.
     */
    private static class ClientAdCommandFactory implements CommandFactory {

      @NonNull private final String adNetworkId;

      @NonNull private final Map<String, String> settingsMap;

      private ClientAdCommandFactory(@NonNull final String adNetworkId,
          @NonNull final Map<String, String> settingsMap) {
        this.adNetworkId = adNetworkId;
        this.settingsMap = Collections.unmodifiableMap(settingsMap);
      }

      @Nullable
      @Override
      public MediationCommand createCommand(@Nullable final String mediationToken) {
        return new GetClientAdCommand(mediationToken, adNetworkId, settingsMap);
      }

      private static class ClientAdBuilder {

        @Nullable private final String adNetworkId;

        @Nullable private SettingsMap.NetworkSettings networkSettings;

        /**
         * adNetworkId stays null when the key is absent; settings are read only when
         * "adNetworkSettings" is an object.
         */
        private ClientAdBuilder(@NonNull final JSONObject jsonObject) {
          adNetworkId = jsonObject.optString("adNetworkId", null);
          if (jsonObject.optJSONObject("adNetworkSettings") != null) {
            networkSettings =
                new SettingsMap.NetworkSettings(jsonObject.optJSONObject("adNetworkSettings"));
          }
        }

        @Nullable
        private ClientAdCommandFactory build() {
          // A null or empty network id yields no factory; missing settings become an empty map.
          if (TextUtils.isEmpty(adNetworkId)) {
            return null;
          } else if (networkSettings == null) {
            networkSettings = new SettingsMap.NetworkSettings();
          }

          return new ClientAdCommandFactory(adNetworkId, networkSettings.build().settingsMap);
        }
      }
    }


    /**
     * ServerAd MediationCommand object factory.
     */
    private static class ServerAdCommandFactory implements CommandFactory {

      @NonNull private final Map<String, String> settingsMap;

      @NonNull private final String requestData;

      private ServerAdCommandFactory(@NonNull final Map<String, String> settingsMap,
          @NonNull final String requestData) {
        this.settingsMap = Collections.unmodifiableMap(settingsMap);
        this.requestData = requestData;
      }

      @Nullable
      @Override
      public MediationCommand createCommand(@Nullable final String mediationToken) {
        return new GetServerAdCommand(mediationToken, requestData, settingsMap);
      }

      private static class ServerAdBuilder {

        @Nullable private SettingsMap.NetworkSettings networkSettings;

        @Nullable private final String requestData;

        private ServerAdBuilder(@NonNull final JSONObject jsonObject) {
          if (jsonObject.optJSONObject("adNetworkSettings") != null) {
            networkSettings =
                new SettingsMap.NetworkSettings(jsonObject.optJSONObject("adNetworkSettings"));
          }
          requestData = jsonObject.optString("requestData", null);
        }

        @Nullable
        private ServerAdCommandFactory build() {
          // Only a missing requestData yields no factory; an empty string is still accepted.
          if (requestData == null) {
            return null;
          } else if (networkSettings == null) {
            networkSettings = new SettingsMap.NetworkSettings();
          }
          // The map is the read-only view from SettingsMap, wrapped again by the factory
          // constructor.
          return new ServerAdCommandFactory(networkSettings.build().settingsMap, requestData);
        }
      }
    }


    /**
     * ShowAd MediationCommand object factory.
     */
    static class ShowAdCommandFactory implements CommandFactory {

      @NonNull private final String adNetworkId;

      @Nullable private final String html;

      @Nullable private final String vast;

      @Nullable private final NativeAdData nativeAdData;

      @NonNull private final Map<String, String> settingsMap;

      /**
       * Built once per factory and shared by every command it creates.
       */
      @NonNull private final Callbacks callbacks;

      private ShowAdCommandFactory(@NonNull final String adNetworkId,
          @NonNull final Map<String, String> settingsMap, @Nullable final String html,
          @Nullable final String vast, @Nullable final NativeAdData nativeAdData,
          @NonNull final Callbacks callbacks) {
        this.adNetworkId = adNetworkId;
        this.settingsMap = Collections.unmodifiableMap(settingsMap);
        this.html = html;
        this.vast = vast;
        this.nativeAdData = nativeAdData;
        this.callbacks = callbacks;
      }

      @Nullable
      @Override
      public MediationCommand createCommand(@Nullable final String mediationToken) {
        return createShowCommand(mediationToken);
      }

      /**
       * Returns the same command as createCommand, but typed as ShowAdCommand.
       */
      @Nullable
      public ShowAdCommand createShowCommand(@Nullable final String mediationToken) {
        return new ShowAdCommand(mediationToken, adNetworkId, html, vast, nativeAdData,
            settingsMap, callbacks);
      }

      public static class ShowAdBuilder {

        @Nullable private final String adNetworkId;

        @Nullable private SettingsMap.NetworkSettings networkSettings;

        @Nullable private final String html;

        @Nullable private final String vast;

        @Nullable private final NativeAdData.Builder nativeAdBuilder;

        @NonNull private final Callbacks.CallbacksBuilder callbacksBuilder;

        public ShowAdBuilder(@NonNull final JSONObject jsonObject) {
          adNetworkId = jsonObject.optString("adNetworkId", null);
          if (jsonObject.optJSONObject("adNetworkSettings") != null) {
            networkSettings =
                new SettingsMap.NetworkSettings(jsonObject.optJSONObject("adNetworkSettings"));
          }
          html = jsonObject.optString("html", null);
          vast = jsonObject.optString("vast", null);
          // Always created from the whole params object, so build() passes on whatever
          // NativeAdData.Builder.build() returns.
          nativeAdBuilder = new NativeAdData.Builder(jsonObject);
          // A missing "callbacks" object gives a builder that produces empty click and impression
          // lists.
          callbacksBuilder =
              new Callbacks.CallbacksBuilder(jsonObject.optJSONObject("callbacks"));
        }

        @Nullable
        public ShowAdCommandFactory build() {
          // Only a null adNetworkId rejects the entry; an empty id still builds, unlike in
          // ClientAdBuilder.
          if (this.adNetworkId == null) {
            return null;
          }
          if (networkSettings == null) {
            networkSettings = new SettingsMap.NetworkSettings();
          }

          return new ShowAdCommandFactory(
              this.adNetworkId,
              networkSettings.build().settingsMap,
              this.html,
              this.vast,
              nativeAdBuilder == null ? null : nativeAdBuilder.build(),
              callbacksBuilder.build());
        }
      }
    }
  }
}
