/*
 * Writes SDK log messages to logcat under one tag, gating each method by the level inherited from
 * BaseLogger. Debug messages are the only ones split into parts when long; the other levels print
 * the message in a single call.
 */
package com.belbelix.sdk.logger;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

/**
 * A message prints when its level is at or above the configured level, or when Log.isLoggable
 * enables the "Belbelix_SDK" tag. Extras are never printed to logcat.
 */
class AndroidLogger extends BaseLogger {

    void logDebug(@NonNull String message, @Nullable String... extras) {
        if (LogLevel.DEBUG.ordinal() >= level.ordinal() || Log.isLoggable("Belbelix_SDK", Log.DEBUG)) {
            final int maxLogSize = 4000;
            final int strLength = message.length();
            // chunks counts full 4000-character blocks. A 9000-character message gives chunks 2: a
            // header line, then Part_0_2 with [0,4000), Part_1_2 with [4000,8000) and Part_2_2
            // with [8000,9000). Anything under 4000 characters gives 0 and prints as one line.
            final int chunks = strLength / maxLogSize;
            if (chunks > 0) {
                Log.d("Belbelix_SDK", "Chunk message follow : " + message.length());
                for (int i = 0; i <= chunks; i++) {
                    int max = maxLogSize * (i + 1);
                    // The last part is cut at the message length so substring never runs past the
                    // end.
                    if (max >= strLength) {
                        Log.d("Belbelix_SDK", "Part_" + i + "_" + chunks + ": " + message.substring(i * maxLogSize, strLength));
                    } else {
                        Log.d("Belbelix_SDK", "Part_" + i + "_" + chunks + ": " + message.substring(i * maxLogSize, max));
                    }
                }
            } else {
                Log.d("Belbelix_SDK", message);
            }
        }
    }

    void logInfo(@NonNull String message, @Nullable String... extras) {
        if (LogLevel.INFO.ordinal() >= level.ordinal() || Log.isLoggable("Belbelix_SDK", Log.INFO)) {
            Log.i("Belbelix_SDK", message);
        }
    }

    void logVerbose(@NonNull String message, @Nullable String... extras) {
        if (LogLevel.VERBOSE.ordinal() >= level.ordinal() || Log.isLoggable("Belbelix_SDK", Log.VERBOSE)) {
            Log.v("Belbelix_SDK", message);
        }
    }

    void logError(@NonNull String message, @Nullable Throwable throwable, @Nullable String... extras) {
        if (LogLevel.ERROR.ordinal() >= level.ordinal() || Log.isLoggable("Belbelix_SDK", Log.ERROR)) {
            // Log.e appends the throwable's stack trace when one is given; null prints the message
            // alone.
            Log.e("Belbelix_SDK", message, throwable);
        }
    }

    void logWarn(@NonNull String message, @Nullable String... extras) {
        if (LogLevel.WARN.ordinal() >= level.ordinal() || Log.isLoggable("Belbelix_SDK", Log.WARN)) {
            Log.w("Belbelix_SDK", message);
        }
    }
}
