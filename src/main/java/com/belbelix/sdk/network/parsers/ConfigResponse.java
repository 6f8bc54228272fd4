/*
 * Holds a parsed config reply: an endpoint string and an optional tree of settings sections
 * (do-not-disturb expiry, in-feed positioning, ad pool settings, cooldowns, remote logger,
 * impression checking and a template URL). ConfigParser reads the body in its constructor. It
 * keeps the endpoint and, when a "settings" object exists, a SettingsParser that holds one builder
 * per section it found. The builders become a ResponseSettings only when createResponse runs, and
 * the endpoint is dropped there unless the status is OK. A section that is missing from the JSON
 * stays null in the result.
 */
package com.belbelix.sdk.network.parsers;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.belbelix.sdk.base.AdUnitSettings;
import com.belbelix.sdk.base.Expiry;
import com.belbelix.sdk.base.ExpiringToken;
import com.belbelix.sdk.base.InFeedAdPoolSettings;
import com.belbelix.sdk.base.LoggerSettings;
import com.belbelix.sdk.mediation.ImpressionOptions;
import com.belbelix.sdk.mediation.ResponseStatus;
import com.belbelix.sdk.nativead.StreamAdPositioning;

import org.json.JSONObject;

/**
 * This class represents a parsed config response.<br>
 * A config response has an endpoint and some settings.
 */
public class ConfigResponse extends ParsedResponse {

    /**
     * Null when the reply had no "settings" JSON object.
     */
    @Nullable
    public final ResponseSettings settings;

    /**
     * Null for any status other than OK. When the status is OK and the key was absent, it is the
     * empty string that optString returns.
     */
    @Nullable
    private final String endpoint;


    @VisibleForTesting
    ConfigResponse(@NonNull ResponseStatus status, @Nullable String rawResponse,
                   @Nullable ExpiringToken handshake, @Nullable String endpoint,
                   @Nullable ResponseSettings settings) {
        super(status, rawResponse, handshake);
        this.endpoint = endpoint;
        this.settings = settings;
    }

    /**
     * Return the config API endpoint.
     * @return the config endpoint
     */
    @Nullable
    public String getEndpoint() {
        return endpoint;
    }

    /**
     * Returns the remote logger configuration.
     * @return the logger settings
     */
    @Nullable
    public LoggerSettings getRemoteLogger() {
        // No settings means no logger configuration, so callers get null instead of a
        // NullPointerException.
        if (settings == null) {
            return null;
        }
        return settings.remoteLogger;
    }


    /**
     * Immutable result of SettingsParser.build. Each field is null when its key was missing or its
     * value was not usable.
     */
    public static class ResponseSettings {

        @Nullable
        public final Expiry doNotDisturb;

        @Nullable
        public final StreamAdPositioning inFeed;

        @Nullable
        public final AdUnitSettings adPool;

        @Nullable
        public final InFeedAdPoolSettings adPoolInFeed;

        /**
         * Package-private, so code outside this package reads it through
         * ConfigResponse.getRemoteLogger.
         */
        @Nullable
        final LoggerSettings remoteLogger;

        @Nullable
        public final CooldownSettings cooldown;

        @Nullable
        public final String template;

        @Nullable
        public final ImpressionOptions impressionOptions;

        ResponseSettings(@Nullable Expiry doNotDisturb,
                         @Nullable StreamAdPositioning inFeed,
                         @Nullable AdUnitSettings adPool,
                         @Nullable InFeedAdPoolSettings adPoolInFeed,
                         @Nullable CooldownSettings cooldown,
                         @Nullable LoggerSettings remoteLogger,
                         @Nullable ImpressionOptions impressionOptions,
                         @Nullable String template) {
            this.doNotDisturb = doNotDisturb;
            this.inFeed = inFeed;
            this.adPool = adPool;
            this.adPoolInFeed = adPoolInFeed;
            this.remoteLogger = remoteLogger;
            this.cooldown = cooldown;
            this.template = template;
            this.impressionOptions = impressionOptions;
        }

        /**
         * Works in two phases. The constructor only picks out the sections and wraps each in its
         * builder. build then turns every builder that was created into its final value.
         */
        private static final class SettingsParser {

            @Nullable
            private Expiry.ExpiryBuilder doNotDisturb;

            @Nullable
            private StreamAdPositioning.JsonBuilder inFeed;

            @Nullable
            private AdUnitSettings.AdUnitSettingsBuilder adPool;

            @Nullable
            private InFeedAdPoolSettings.InFeedAdPoolSettingsBuilder adPoolInFeed;

            @Nullable
            private CooldownSettings.CooldownParser cooldown;

            @Nullable
            private LoggerSettings.LoggerSettingsBuilder remoteLogger;

            @Nullable
            private ImpressionOptions.Builder impressionOptions;

            @Nullable
            private TemplateContainer.TemplateParser template;

            private SettingsParser(@NonNull JSONObject settings) {
                // optJSONObject returns null both for a missing key and for a value that is not an
                // object, so each section is skipped in either case.
                if (settings.optJSONObject("REMOTE_LOGGER") != null) {
                    remoteLogger = new LoggerSettings.LoggerSettingsBuilder(settings.optJSONObject("REMOTE_LOGGER"));
                }
                if (settings.optJSONObject("DO_NOT_DISTURB") != null) {
                    doNotDisturb = new Expiry.ExpiryBuilder(settings.optJSONObject("DO_NOT_DISTURB"));
                } else if (settings.has("DO_NOT_DISTURB")) {
                    doNotDisturb = new Expiry.ExpiryBuilder().setInfinite(true);
                }
                if (settings.optJSONObject("IN_FEED") != null) {
                    inFeed = new StreamAdPositioning.JsonBuilder(settings.optJSONObject("IN_FEED"));
                }
                if (settings.optJSONObject("AD_POOL") != null) {
                    adPool = new AdUnitSettings.AdUnitSettingsBuilder(settings.optJSONObject("AD_POOL"));
                }
                if (settings.optJSONObject("AD_POOL_IN_FEED") != null) {
                    adPoolInFeed = new InFeedAdPoolSettings.InFeedAdPoolSettingsBuilder(settings.optJSONObject("AD_POOL_IN_FEED"));
                }
                if (settings.optJSONObject("COOLDOWN") != null) {
                    cooldown = new CooldownSettings.CooldownParser(settings.optJSONObject("COOLDOWN"));
                }
                if (settings.optJSONObject("TEMPLATE") != null) {
                    template = new TemplateContainer.TemplateParser(settings.optJSONObject("TEMPLATE"));
                }
                if (settings.optJSONObject("IMPRESSION_CHECKING") != null) {
                    impressionOptions = new ImpressionOptions.Builder(settings.optJSONObject("IMPRESSION_CHECKING"));
                }
            }

            private ResponseSettings build() {
                // Each builder is turned into its value only if the constructor created it.
                // Otherwise the field passed to ResponseSettings is null.
                final Expiry doNotDisturb = this.doNotDisturb == null ? null : this.doNotDisturb.build();
                final StreamAdPositioning inFeed = this.inFeed == null ? null : this.inFeed.build();
                final AdUnitSettings adPool = this.adPool == null ? null : this.adPool.build();
                final InFeedAdPoolSettings adPoolInFeed = this.adPoolInFeed == null ? null : this.adPoolInFeed.buildSettings();
                final CooldownSettings cooldown = this.cooldown == null ? null : this.cooldown.build();
                final LoggerSettings remoteLogger = this.remoteLogger == null ? null : this.remoteLogger.build();
                final ImpressionOptions impressionOptions = this.impressionOptions == null ? null : this.impressionOptions.build();
                // The template section contributes only its URL string.
                final String template = this.template == null ? null : this.template.getUrl();
                return new ResponseSettings(doNotDisturb, inFeed, adPool, adPoolInFeed, cooldown, remoteLogger, impressionOptions, template);
            }
        }

        /**
         * Cooldown values scaled by 1000 from the JSON integers. A field is null when its key was
         * missing, was not a number, or held a negative value.
         */
        @VisibleForTesting
        public static final class CooldownSettings {

            @Nullable
            @VisibleForTesting
            public Long impressionCooldown;

            @Nullable
            @VisibleForTesting
            public Long clickCooldown;

            @Nullable
            @VisibleForTesting
            public Long responseEmptyCooldown;

            @Nullable
            @VisibleForTesting
            public Long responseErrorCooldown;

            private CooldownSettings(@Nullable Long impressionCooldown,
                                     @Nullable Long clickCooldown,
                                     @Nullable Long responseEmptyCooldown,
                                     @Nullable Long responseErrorCooldown) {
                this.impressionCooldown = impressionCooldown;
                this.clickCooldown = clickCooldown;
                this.responseEmptyCooldown = responseEmptyCooldown;
                this.responseErrorCooldown = responseErrorCooldown;
            }

            @VisibleForTesting
            static final class CooldownParser {

                @Nullable
                private Long impressionCooldown;

                @Nullable
                private Long clickCooldown;

                @Nullable
                private Long responseEmptyCooldown;

                @Nullable
                private Long responseErrorCooldown;

                /**
                 * Leaves every field null, so build yields a CooldownSettings with all four values
                 * null.
                 */
                @VisibleForTesting
                CooldownParser() {
                }

                /**
                 * Reads the four keys named in CooldownKeys from the COOLDOWN object.
                 */
                @VisibleForTesting
                CooldownParser(@NonNull JSONObject settings) {
                    // A default of -1 marks a missing or non-numeric key. The product is computed
                    // as a long, so a large value cannot overflow int: "impression": 30 becomes
                    // 30000L. A stored value of exactly -1 is treated as missing, while other
                    // negatives are kept here and removed in build.
                    if (settings.optInt(CooldownKeys.IMPRESSION, -1) != -1) {
                        impressionCooldown = settings.optInt(CooldownKeys.IMPRESSION) * 1000L;
                    }

                    if (settings.optInt(CooldownKeys.CLICK, -1) != -1) {
                        clickCooldown = settings.optInt(CooldownKeys.CLICK) * 1000L;
                    }

                    if (settings.optInt(CooldownKeys.RESPONSE_EMPTY, -1) != -1) {
                        responseEmptyCooldown = settings.optInt(CooldownKeys.RESPONSE_EMPTY) * 1000L;
                    }

                    if (settings.optInt(CooldownKeys.RESPONSE_ERROR, -1) != -1) {
                        responseErrorCooldown = settings.optInt(CooldownKeys.RESPONSE_ERROR) * 1000L;
                    }
                }

                /**
                 * Replaces negative values with null before building. For example "click": -5
                 * becomes -5000L in the constructor and ends up null. This rewrites the parser's
                 * own fields, so a second call gives the same result.
                 */
                @VisibleForTesting
                @NonNull
                CooldownSettings build() {
                    if (impressionCooldown != null && impressionCooldown < 0L) {
                        impressionCooldown = null;
                    }
                    if (clickCooldown != null && clickCooldown < 0L) {
                        clickCooldown = null;
                    }
                    if (responseEmptyCooldown != null && responseEmptyCooldown < 0L) {
                        responseEmptyCooldown = null;
                    }
                    if (responseErrorCooldown != null && responseErrorCooldown < 0L) {
                        responseErrorCooldown = null;
                    }

                    return new CooldownSettings(impressionCooldown, clickCooldown, responseEmptyCooldown, responseErrorCooldown);
                }
            }
        }

        static class TemplateContainer {
            static class TemplateParser {

                @Nullable
                private final String url;

                TemplateParser(@NonNull JSONObject object) {
                    // optString gives the empty string when "url" is absent, so getUrl returns ""
                    // in that case.
                    url = object.optString("url");
                }

                @Nullable
                String getUrl() {
                    return url;
                }
            }
        }
    }


    public static class ConfigParser extends ResponseParser {

        @Nullable
        private String endpoint;

        @Nullable
        private ResponseSettings.SettingsParser settings;


        /**
         * @param responseText config's response json
         * @throws ResponseParsingException
         */
        public ConfigParser(@NonNull String responseText) throws ResponseParsingException {
            // json is the field inherited from ResponseParser and is read right after super
            // returns.
            super(responseText);
            endpoint = json.optString("endpoint");

            // The settings object is split into builders now, but turning them into values waits
            // until createResponse.
            if (json.optJSONObject("settings") != null) {
                settings = new ResponseSettings.SettingsParser(json.optJSONObject("settings"));
            }
        }

        @Override
        @NonNull
        protected Object create(@NonNull ResponseStatus status, @Nullable String responseText, @Nullable ExpiringToken handshake) {
            return createResponse(status, responseText, handshake);
        }

        @NonNull
        protected ConfigResponse createResponse(@NonNull ResponseStatus status, @Nullable String responseText, @Nullable ExpiringToken handshake) {
            final ResponseSettings responseSettings;

            // A non-OK status clears the stored endpoint field itself, so a later call on this
            // parser also sees null. Settings are still built whatever the status.
            if (status != ResponseStatus.OK) {
                endpoint = null;
            }
            // Builds the settings anew on each call from the same builders.
            responseSettings = settings == null ? null : settings.build();
            return new ConfigResponse(status, responseText, handshake, endpoint, responseSettings);
        }
    }

    /**
     * Key names inside the COOLDOWN object that CooldownParser reads.
     */
    private static class CooldownKeys {

        private static final String IMPRESSION = "impression";

        private static final String CLICK = "click";

        private static final String RESPONSE_EMPTY = "responseEmpty";

        private static final String RESPONSE_ERROR = "responseError";

        private CooldownKeys() {
            // no-op
        }
    }
}
