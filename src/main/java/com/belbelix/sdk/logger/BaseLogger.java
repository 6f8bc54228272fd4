/*
 * Holds the minimum log level shared by logger subclasses, which is ERROR when the no-argument
 * constructor is used.
 */
package com.belbelix.sdk.logger;

import android.support.annotation.NonNull;

abstract class BaseLogger {

    @NonNull
    LogLevel level = LogLevel.ERROR;

    BaseLogger() {
    }

    BaseLogger(@NonNull final LogLevel level) {
        this.level = level;
    }

    @NonNull
    LogLevel getLevel() {
        return level;
    }

    void setLevel(@NonNull final LogLevel level) {
        this.level = level;
    }
}
