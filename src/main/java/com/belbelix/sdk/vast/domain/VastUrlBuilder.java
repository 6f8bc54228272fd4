/*
 * Expands the bracketed macros in a tracking or error URL. Callers set an error code, a content
 * playhead and an asset URI through the chained setters. build substitutes each value that is set
 * and always replaces the cache-busting macro with a fresh random number.
 */
package com.belbelix.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.vast.util.VASTLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class VastUrlBuilder {

    @NonNull
    private final String url;

    @Nullable
    private Integer errorCode;
    /**
     * In milliseconds, as formatTimestamp expects.
     */
    @Nullable
    private Integer contentPlayhead;
    @Nullable
    private String assetUri;

    @NonNull
    public static VastUrlBuilder create(@NonNull String url) {
        return new VastUrlBuilder(url);
    }

    private VastUrlBuilder(@NonNull String url) {
        this.url = url;
    }

    @NonNull
    private static String formatTimestamp(final int timestamp) {
        // Example: 3723456 ms gives 1 hour, 62 % 60 = 2 minutes, 3723 % 60 = 3 seconds and 456 ms,
        // so the result is 01:02:03.456.
        return String.format(Locale.US, "%02d:%02d:%02d.%03d",
                // Hours
                TimeUnit.MILLISECONDS.toHours(timestamp),
                // Minutes
                TimeUnit.MILLISECONDS.toMinutes(timestamp)
                        % TimeUnit.HOURS.toMinutes(1),
                // Seconds
                TimeUnit.MILLISECONDS.toSeconds(timestamp)
                        % TimeUnit.MINUTES.toSeconds(1),
                // Milliseconds
                timestamp % 1000);
    }

    // Random 8-digit cache-busting number.
    @NonNull
    private static String randomCacheBuster() {
        // Zero-padded, so a draw of 42 becomes 00000042.
        return String.format(Locale.US, "%08d", Math.round(Math.random() * 1e8));
    }

    @NonNull
    /* package */ VastUrlBuilder setErrorCode(@Nullable final Integer errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    @NonNull
    public String build() {
        String finalUrl = url;

        // A macro whose value was never set stays in the URL unchanged; only CACHEBUSTING is
        // replaced on every call.
        if (errorCode != null) {
            finalUrl = finalUrl.replaceAll("\\[ERRORCODE\\]", String.valueOf(errorCode));
        }
        if (contentPlayhead != null) {
            String timestamp = formatTimestamp(contentPlayhead);
            finalUrl = finalUrl.replaceAll("\\[CONTENTPLAYHEAD\\]", timestamp);
        }
        if (assetUri != null) {
            try {
                // The asset URI is form-encoded so it can sit inside a query string; if encoding
                // fails, the error is logged and the macro is left in place.
                String encodedAssetUri = URLEncoder.encode(assetUri, "UTF-8");
                finalUrl = finalUrl.replaceAll("\\[ASSETURI\\]", encodedAssetUri);
            } catch (UnsupportedEncodingException cause) {
                VASTLog.e("Failed to encode url", cause);
            }
        }
        // All occurrences in one URL get the same number, and each call to build draws a new one.
        return finalUrl.replaceAll("\\[CACHEBUSTING\\]", randomCacheBuster());
    }

    @NonNull
    public VastUrlBuilder setContentPlayhead(@Nullable Integer contentPlayhead) {
        this.contentPlayhead = contentPlayhead;
        return this;
    }

    @NonNull
    public VastUrlBuilder setAssetUri(@Nullable String assetUri) {
        this.assetUri = assetUri;
        return this;
    }
}
