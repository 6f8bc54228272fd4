/*
 * Filters log calls by level and sends each accepted entry to an optional listener. It then
 * attaches extras and a stack trace to the entry and passes it to an event batcher for upload. A
 * nested builder collects the level, listener and batching settings and builds a logger with a
 * freshly built batcher.
 */
package com.belbelix.sdk.logger;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

class ConfigurableLogger extends BaseLogger {

    @Nullable
    private final LogListener listener;
    @NonNull
    private final EventBatcher batcher;

    @VisibleForTesting
    ConfigurableLogger(@NonNull final LogLevel logLevel,
                       @Nullable final LogListener listener,
                       @NonNull final EventBatcher batcher) {
        super(logLevel);
        this.listener = listener;
        this.batcher = batcher;
    }

    void log(@NonNull final LogLevel level, @NonNull final String message,
             @Nullable final Throwable throwable, @Nullable final String... extras) {
        // Levels are compared by enum ordinal: an entry passes when its level's ordinal is at
        // least that of the configured level.
        if (level.ordinal() >= this.level.ordinal()) {
            LogEntry event = new LogEntry(level.toString(), message);
            if (listener != null) {
                // The listener runs before extras and the stack trace are added to the entry, so
                // at call time it sees only the level and message.
                listener.onLog(event);
            }
            event.putExtras(extras);
            event.putStackTrace(throwable);
            batcher.addEvent(event);
        }
    }

    @NonNull
    LoggerBuilder newBuilder() {
        return new LoggerBuilder(this);
    }

    public static class LoggerBuilder {
        @Nullable
        private LogLevel level;
        @Nullable
        private LogListener listener;
        @Nullable
        private EventBatcher.BatcherBuilder batcherBuilder;

        @Nullable
        private String endpoint;
        @Nullable
        private Integer batchSize;
        @Nullable
        private Long sendInterval;


        public LoggerBuilder() { }

        /**
         * Copies the listener and a builder seeded from the existing batcher, but not the level,
         * so build returns null unless setLevel is called.
         */
        public LoggerBuilder(@NonNull final ConfigurableLogger logger) {
            this.batcherBuilder = logger.batcher.newBuilder();
            this.listener = logger.listener;
        }

        @NonNull
        LoggerBuilder setLevel(@Nullable final LogLevel level) {
            this.level = level;
            return this;
        }

        @NonNull
        LoggerBuilder setListener(@Nullable final LogListener listener) {
            this.listener = listener;
            return this;
        }

        @NonNull
        LoggerBuilder setBatchSize(@Nullable final Integer batchSize) {
            this.batchSize = batchSize;
            return this;
        }

        @NonNull
        LoggerBuilder setSendInterval(@Nullable final Long sendInterval) {
            this.sendInterval = sendInterval;
            return this;
        }

        @NonNull
        LoggerBuilder setEndpoint(@Nullable final String endpoint) {
            this.endpoint = endpoint;
            return this;
        }

        @Nullable
        public ConfigurableLogger build() {
            // A missing level yields null rather than an exception. Batching settings left null
            // are passed on, and the batcher builder throws if the endpoint, batch size or send
            // interval is missing.
            if (level == null) {
                return null;
            }
            batcherBuilder = (batcherBuilder == null) ? new EventBatcher.BatcherBuilder() : batcherBuilder;
            return new ConfigurableLogger(level, listener, batcherBuilder
                    .setBatchSize(batchSize)
                    .setEndpoint(endpoint)
                    .setSendInterval(sendInterval)
                    .build());
        }
    }
}
