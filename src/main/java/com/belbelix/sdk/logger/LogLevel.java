/*
 * Log severities in ascending order. Loggers compare ordinals, so the declaration order matters,
 * and fromName matches case-insensitively, returning null for an empty or unknown name.
 */
package com.belbelix.sdk.logger;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

public enum LogLevel {

    PRIVATE, VERBOSE, DEBUG, INFO, WARN, ERROR;

    @Nullable
    public static LogLevel fromName(@NonNull String name) {
        if (!TextUtils.isEmpty(name)) {
            for (LogLevel logLevel : LogLevel.values()) {
                if (logLevel.name().equalsIgnoreCase(name)) {
                    return logLevel;
                }
            }
        }

        return null;
    }

}
