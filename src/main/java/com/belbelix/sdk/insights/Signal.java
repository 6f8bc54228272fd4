/*
 * Holds one observation (metric key, value and time), created only through Builder, and writes it
 * as JSON with the time in epoch milliseconds.
 */
package com.belbelix.sdk.insights;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * One observation: a metric key, its value and when it was taken.
 */
class Signal {

    @NonNull
    final String key;
    /**
     * Goes into the JSON unchanged; JSONObject.put throws JSONException for a NaN or infinite
     * number.
     */
    @NonNull
    final Object value;
    @NonNull
    final Date datetime;

    private Signal(@NonNull String key, @NonNull Object value, @NonNull Date datetime) {
        this.key = key;
        this.value = value;
        this.datetime = datetime;
    }

    @NonNull
    JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("key", key)
                .put("value", value)
                .put("datetime", datetime.getTime());
    }

    static class Builder {

        @Nullable
        private String key;
        @Nullable
        private Object value;
        @Nullable
        private Date datetime;

        @NonNull
        Builder setKey(@Nullable String key) {
            this.key = key;
            return this;
        }

        @NonNull
        Builder setValue(boolean value) {
            this.value = value;
            return this;
        }

        @NonNull
        Builder setValue(@Nullable Object value) {
            this.value = value;
            return this;
        }

        @NonNull
        Builder setDatetime(@Nullable Date datetime) {
            this.datetime = datetime;
            return this;
        }

        /**
         * Null without a key or a value; a missing time is now.
         */
        @Nullable
        Signal build() {
            if (TextUtils.isEmpty(key) || value == null) {
                return null;
            }
            // The Date is copied, so later changes to the caller's Date don't change the signal.
            return new Signal(key, value, datetime == null ? new Date() : new Date(datetime.getTime()));
        }
    }
}
