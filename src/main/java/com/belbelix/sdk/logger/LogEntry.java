/*
 * A single log record for the remote path: level and message plus a meta map of attributes,
 * stamped with its creation time in milliseconds, and turned into JSON with a fixed service field.
 */
package com.belbelix.sdk.logger;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class LogEntry {

    @NonNull
    @VisibleForTesting
    final String level;

    @NonNull
    @VisibleForTesting
    final String message;

    @NonNull
    @VisibleForTesting
    final Map<String, Object> meta;

    LogEntry(@NonNull String level, @NonNull String message) {
        this.level = level;
        this.message = message;
        meta = new HashMap<>();

        putNumber("timestamp", System.currentTimeMillis());
    }

    @Nullable
    JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("level", level);
            jsonObject.put("message", message);
            jsonObject.put("service", "ANDROID");
            jsonObject.put("meta", new JSONObject(meta));
        } catch (JSONException e) {
            // A null return lets LogUploader drop just this entry instead of failing the whole
            // batch.
            return null;
        }
        return jsonObject;
    }

    void putNumber(@NonNull String key, @NonNull Number value) {
        meta.put(key, value);
    }

    void putValue(@NonNull String key, @Nullable Object value) {
        if (value != null) {
            // Values are stored as strings, and a null is skipped so it never overwrites an
            // existing key.
            meta.put(key, value.toString());
        }
    }

    void putStackTrace(@Nullable Throwable t) {
        if (t != null) {
            putValue("stacktrace", Log.getStackTraceString(t));
        }
    }

    void putAll(@NonNull Map<String, Object> attributes) {
        meta.putAll(attributes);
    }

    void putExtras(@Nullable String... extras) {
        if (extras != null) {
            int length = extras.length;
            // Extras are read as key/value pairs, and a lone trailing value goes under "extra":
            // {"a","1","b"} gives a=1 and extra=b.
            for (int i = 0; i < length; i += 2) {
                if (i + 1 < length) {
                    putValue(extras[i], extras[i + 1]);
                } else {
                    putValue("extra", extras[i]);
                }
            }
        }
    }
}
