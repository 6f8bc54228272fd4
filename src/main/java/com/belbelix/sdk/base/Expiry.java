package com.belbelix.sdk.base;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONObject;

/**
 * Class that can track ad expiration
 */
public final class Expiry {

    private final long durationMillis;
    private final boolean infinite;
    private final long expiresAtMillis;

    private Expiry(long durationMillis, boolean infinite) {
        this.durationMillis = durationMillis;
        this.infinite = infinite;
        // A zero duration gives expiresAtMillis 0. A finite zero-duration Expiry is therefore
        // invalid from the start.
        this.expiresAtMillis = durationMillis == 0 ?
                0 : System.currentTimeMillis() + durationMillis;
    }

    /**
     * Checks whether this object is valid against the current time.
     *
     * @return true if it is still valid, false if it has expired
     */
    boolean isValid() {
        // When infinite is set, the expiry time is ignored.
        return infinite || (expiresAtMillis > System.currentTimeMillis());
    }

    /**
     * This builder can be initialized by a {@link JSONObject} holding an optional
     * "minutes" value; without it the expiry is infinite.
     */
    public static class ExpiryBuilder {

        @Nullable
        private Long durationMillis;
        @Nullable
        private Boolean infinite;

        public ExpiryBuilder() {}

        public ExpiryBuilder(@NonNull JSONObject jsonObject) {
            // Without "minutes" the expiry is infinite. With it, 5 gives 300,000 ms, and 0 gives
            // an already expired Expiry.
            infinite = true;
            if (jsonObject.optInt("minutes", -1) != -1) {
                durationMillis = jsonObject.optInt("minutes") * 60L * 1000;
                infinite = false;
            }
        }

        @NonNull
        public ExpiryBuilder setInfinite(@Nullable Boolean infinite) {
            this.infinite = infinite;
            return this;
        }

        @NonNull
        public ExpiryBuilder setDurationMillis(@Nullable Long durationMillis) {
            this.durationMillis = durationMillis;
            return this;
        }

        @NonNull
        public Expiry build() {
            if (durationMillis == null) durationMillis = 0l;
            // A builder with nothing set yields a finite, zero-duration Expiry, which is already
            // invalid. A null infinite also means finite.
            if (infinite == null) infinite = false;

            return new Expiry(durationMillis, infinite);
        }

    }

}
