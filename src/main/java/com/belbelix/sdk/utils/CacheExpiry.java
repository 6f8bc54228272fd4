/*
 * Turns an HTTP Cache-Control header value into an absolute expiry time. CacheControlParser reads
 * the header in its constructor and keeps only the max-age seconds, and build() passes them to the
 * private constructor. getExpiresAt adds those seconds to the current clock on each call, so the
 * result depends on when it is asked.
 */
package com.belbelix.sdk.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class CacheExpiry {

    public static class CacheControlParser {

        @Nullable
        private Long maxAge;

        /**
         * Strips all whitespace, splits on commas, then splits each directive on "="; "public,
         * max-age=300" yields {public=null, max-age="300"}. A directive without exactly two parts
         * is stored whole with a null value, and a repeated name keeps its last value.
         */
        public CacheControlParser(@Nullable final String cacheControl) {

            if (!TextUtils.isEmpty(cacheControl)) {
                final Map<String, String> directives = new HashMap<>();
                final StringTokenizer directiveTokenizer = new StringTokenizer(cacheControl.replaceAll("\\s+", ""), ",");
                while (directiveTokenizer.hasMoreTokens()) {
                    final String directive = directiveTokenizer.nextToken();
                    final StringTokenizer nameValueTokenizer = new StringTokenizer(directive, "=");
                    if (nameValueTokenizer.countTokens() == 2) {
                        directives.put(nameValueTokenizer.nextToken(), nameValueTokenizer.nextToken());
                    } else {
                        directives.put(directive, null);
                    }
                }
                this.maxAge = parseMaxAge(directives);
            }
        }

        @Nullable
        private static Long parseMaxAge(@NonNull final Map<String, String> directives) {

            // Lookup is case-sensitive; a missing, empty or non-integer value gives null, meaning
            // no expiry.
            final String maxAgeValue = directives.get("max-age");
            if (TextUtils.isEmpty(maxAgeValue)) {
                return null;
            }

            long maxAgeSeconds;
            try {
                maxAgeSeconds = Long.parseLong(maxAgeValue);
            } catch (final NumberFormatException e) {
                return null;
            }
            return maxAgeSeconds;
        }

        @NonNull
        public CacheExpiry build() {

            return new CacheExpiry(this.maxAge);
        }
    }


    @Nullable
    private final Long maxAgeSeconds;

    private CacheExpiry(@Nullable Long maxAgeSeconds) {
        this.maxAgeSeconds = maxAgeSeconds;
    }

    @Nullable
    public Long getExpiresAt() {

        if (this.maxAgeSeconds != null) {
            // Seconds become milliseconds; with max-age 300 and a clock of 1,000,000 ms this
            // returns 1,300,000.
            return System.currentTimeMillis() + (this.maxAgeSeconds * 1000L);
        }
        return null;
    }
}
