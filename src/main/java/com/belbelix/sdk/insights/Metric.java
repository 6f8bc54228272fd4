/*
 * Keeps one server-requested signal's key, collection state and optional interval, and moves it
 * between three forms: server JSON (Builder(JSONObject)), preference entries under a caller-given
 * prefix (saveTo paired with Builder(SharedPreferences, String)), and outgoing JSON (toJson).
 * Every instance comes from Builder.build, so the key is never empty and the state is never null.
 * Interval ends are on the uptimeMillis timeline, which restarts at boot, so an end read back from
 * preferences is clamped to at most now plus the length.
 */
package com.belbelix.sdk.insights;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A signal the server asks for: its key, whether it is collected, and an optional collection
 * interval.
 */
class Metric {

    @NonNull
    final String key;
    @NonNull
    final InsightsConfig.CollectionState state;
    @Nullable
    final Interval interval;

    private Metric(@NonNull String key, @NonNull InsightsConfig.CollectionState state, @Nullable Interval interval) {
        this.key = key;
        this.state = state;
        this.interval = interval;
    }

    boolean isEnabled() {
        return state == InsightsConfig.CollectionState.ENABLED;
    }

    @NonNull
    JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject()
                .put("key", key)
                .put("state", state.name());
        // Builder(JSONObject) reads a missing "interval" as -1 and keeps no interval, so leaving
        // the field out round-trips a null interval.
        if (interval != null) {
            json.put("interval", interval.length);
        }
        return json;
    }

    @NonNull
    Builder builder() {
        // Copies every field so a caller can change one, for example with setState, and build
        // again; Interval has only final fields, so sharing it is harmless.
        return new Builder()
                .setKey(key)
                .setState(state)
                .setInterval(interval);
    }

    void saveTo(@NonNull SharedPreferences.Editor editor, @NonNull String prefix) {
        editor.putString(prefix + "." + "key", key);
        editor.putString(prefix + "." + "state", state.name());
        if (interval != null) {
            editor.putLong(prefix + "." + "interval", interval.length);
            editor.putLong(prefix + "." + "intervalEnd", interval.end);
        } else {
            // Both keys must go because the loading constructor checks only contains("interval");
            // a leftover key would bring back an old interval.
            editor.remove(prefix + "." + "interval");
            editor.remove(prefix + "." + "intervalEnd");
        }
    }

    /**
     * A period of length ms that ends at end, on the SystemClock.uptimeMillis() timeline.
     */
    static final class Interval {

        final long length;
        final long end;

        Interval(long length, long end) {
            this.length = length;
            this.end = end;
        }

        boolean isElapsed() {
            // True already at the exact end millisecond.
            return end <= SystemClock.uptimeMillis();
        }

        long remaining() {
            // Clamped at zero once elapsed: with end 5000 and uptime 7000 this gives 0, not -2000.
            return Math.max(0, end - SystemClock.uptimeMillis());
        }
    }

    static class Builder {

        @Nullable
        private String key;
        @Nullable
        private InsightsConfig.CollectionState state;
        @Nullable
        private Interval interval;

        private Builder() {
        }

        Builder(@NonNull SharedPreferences sp, @NonNull String prefix) {
            this.key = sp.getString(prefix + "." + "key", null);
            this.state = InsightsConfig.CollectionState.parse(sp.getString(prefix + "." + "state", null));
            // The "interval" key alone decides; if "intervalEnd" is missing, the end reads as 0
            // and the interval counts as elapsed.
            if (sp.contains(prefix + "." + "interval")) {
                final long length = sp.getLong(prefix + "." + "interval", 0);
                // After a reboot the uptime restarts, so a stored end can lie far ahead; with
                // length 60000, stored end 900000 and uptime 1000, the end becomes 61000.
                this.interval = new Interval(length, Math.min(sp.getLong(prefix + "." + "intervalEnd", 0),
                        SystemClock.uptimeMillis() + length));
            }
        }

        /**
         * A received interval starts now.
         */
        Builder(@NonNull JSONObject json) {
            this.key = json.optString("key", null);
            this.state = InsightsConfig.CollectionState.parse(json.optString("state", null));
            final long length = json.optLong("interval", -1);
            // A zero, negative or missing length gives no interval.
            if (length > 0) {
                this.interval = new Interval(length, SystemClock.uptimeMillis() + length);
            }
        }

        @NonNull
        private Builder setKey(@Nullable String key) {
            this.key = key;
            return this;
        }

        @NonNull
        Builder setState(@Nullable InsightsConfig.CollectionState state) {
            this.state = state;
            return this;
        }

        @NonNull
        Builder setInterval(@Nullable Interval interval) {
            this.interval = interval;
            return this;
        }

        /**
         * Null without a key; a missing state is DISABLED.
         */
        @Nullable
        Metric build() {
            // isEmpty is true for both null and "".
            if (TextUtils.isEmpty(key)) {
                return null;
            }
            return new Metric(key, state == null ? InsightsConfig.CollectionState.DISABLED : state, interval);
        }
    }
}
