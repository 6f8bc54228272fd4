/*
 * Holds where and how log entries are sent: endpoint, level, batch size and send interval, parsed
 * from a JSON object. The builder yields no settings when the endpoint or the level is missing,
 * and otherwise fills defaults for a missing or negative batch size or interval.
 */
package com.belbelix.sdk.base;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.belbelix.sdk.logger.LogLevel;

import org.json.JSONObject;

/**
 * A class to hold logger settings.
 */
public class LoggerSettings {

    @NonNull
    public final String endpoint;
    @NonNull
    public final LogLevel logLevel;
    public final int batchSize;
    public final long sendIntervalMillis;

    private LoggerSettings(@NonNull String endpoint, @NonNull LogLevel logLevel,
                           int batchSize, long sendIntervalMillis) {
        this.endpoint = endpoint;
        this.logLevel = logLevel;
        this.batchSize = batchSize;
        this.sendIntervalMillis = sendIntervalMillis;
    }

    public static class LoggerSettingsBuilder {

        @Nullable
        private final String endpoint;
        @Nullable
        private LogLevel logLevel;
        @Nullable
        private Integer batchSize;
        @Nullable
        private Long sendIntervalMillis;

        public LoggerSettingsBuilder(@NonNull JSONObject jsonObject) {
            endpoint = jsonObject.optString("endpoint", null);

            // The level name is looked up with LogLevel.fromName; a null result from it also makes
            // build return null.
            if (jsonObject.optString("level", null) != null) {
                logLevel = LogLevel.fromName(jsonObject.optString("level"));
            }

            if (jsonObject.optInt("batchSize", -1) != -1) {
                batchSize = jsonObject.optInt("batchSize");
            }

            if (jsonObject.optInt("sendInterval", -1) != -1) {
                // The interval is given in seconds, e.g. 5 becomes 5000 ms.
                sendIntervalMillis = jsonObject.optInt("sendInterval") * 1000L;
            }
        }

        @Nullable
        public LoggerSettings build() {
            if (TextUtils.isEmpty(endpoint) || logLevel == null) {
                // we need both endpoint and log level to be present in order to build the logger properly
                return null;
            }

            // Zero passes through unchanged; only absent or negative sizes fall back to 100.
            if (batchSize == null || batchSize < 0) {
                batchSize = 100;
            }

            // Falls back to 10000 ms; an explicit 0 is kept.
            if (sendIntervalMillis == null || sendIntervalMillis < 0) {
                sendIntervalMillis = 10 * 1000L;
            }

            return new LoggerSettings(endpoint, logLevel, batchSize, sendIntervalMillis);
        }
    }

}
