package com.belbelix.sdk.base;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.belbelix.sdk.network.parsers.ResponseParsingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A token key with a time to live in minutes.
 */
public final class ExpiringToken {

    private final int ttlMinutes;
    private final long expiresAtMillis;

    @Nullable
    private String key;

    private ExpiringToken(@Nullable String key, int ttlMinutes) {
        this.key = key;
        this.ttlMinutes = ttlMinutes;
        // Expiry is fixed at construction: a ttl of 5 gives now + 300,000 ms. A ttl of 0 or below
        // expires at once.
        this.expiresAtMillis = System.currentTimeMillis() + ttlMinutes * 60L * 1000L;
    }

    /**
     * Checks whether the current object is expired.
     *
     * @return true if it is expired, false otherwise
     */
    boolean isExpired() {
        // These are not exact opposites. At the exact expiry millisecond, neither isExpired nor
        // isValid returns true.
        return TextUtils.isEmpty(key) || expiresAtMillis < System.currentTimeMillis();
    }

    /**
     * Checks whether the current object is valid,
     * meaning that it is not expired and has a non empty key.
     *
     * @return true if it is valid, false otherwise
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(key) && expiresAtMillis > System.currentTimeMillis();
    }

    /**
     * Returns the key of the token.
     */
    @Nullable
    public String getKey() {
        return key;
    }

    /**
     * Removes the key, which invalidates the token.
     */
    void clearKey() {
        // After this, the token reports expired and invalid regardless of time.
        key = null;
    }

    /**
     * This builder can be initialized by a {@link JSONObject} holding
     * the token "key" and its "ttl" in minutes.
     */
    public static class ExpiringTokenBuilder {
        @Nullable
        private final String key;
        @Nullable
        private Integer ttlMinutes;

        public ExpiringTokenBuilder(@NonNull JSONObject jsonObject)
                throws ResponseParsingException {
            try {
                // Both "key" and "ttl" are required. A missing or unconvertible value throws
                // ResponseParsingException, which carries the whole JSON in its message.
                key = jsonObject.getString("key");
                ttlMinutes = jsonObject.getInt("ttl");
            } catch (JSONException e) {
                throw new ResponseParsingException("Couldn't parse response: [" + jsonObject + "]", e);
            }
        }

        @NonNull
        public ExpiringToken build() {
            // Null becomes 0, which gives a token that expires at creation.
            if (ttlMinutes == null) ttlMinutes = 0;

            return new ExpiringToken(key, ttlMinutes);
        }

    }

}
