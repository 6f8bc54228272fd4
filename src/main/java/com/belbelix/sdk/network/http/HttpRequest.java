/*
 * Immutable request assembled by Builder from a method, a URL, an optional body and headers, which
 * HttpClient reads through package-private fields. Builder starts from GET and needs only a URL
 * before build.
 */
package com.belbelix.sdk.network.http;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class HttpRequest {

    @NonNull
    final HttpMethod method;

    @NonNull
    final String url;

    @Nullable
    final RequestBody body;

    @NonNull
    final Map<String, String> headers;

    private HttpRequest(@NonNull Builder builder) {
        this.method = builder.method;
        this.url = builder.url;
        this.body = builder.body;
        // The copy means later builder calls don't change a built request, and LinkedHashMap keeps
        // the order in which headers were added.
        this.headers = Collections.unmodifiableMap(new LinkedHashMap<>(builder.headers));
    }

    public static final class Builder {

        @NonNull
        private HttpMethod method = HttpMethod.GET;

        @Nullable
        private String url;

        @Nullable
        private RequestBody body;

        @NonNull
        private final Map<String, String> headers = new LinkedHashMap<>();

        @NonNull
        public Builder setHttpMethod(@NonNull HttpMethod method) {
            this.method = method;
            return this;
        }

        @NonNull
        public Builder setUrl(@NonNull String url) {
            this.url = url;
            return this;
        }

        @NonNull
        public Builder setBody(@Nullable RequestBody body) {
            this.body = body;
            return this;
        }

        /**
         * A null value is not sent.
         */
        @NonNull
        public Builder addHeader(@NonNull String name, @Nullable String value) {
            // Adding a name again replaces its value; names that differ only in case are kept as
            // separate entries.
            if (value != null) {
                headers.put(name, value);
            }
            return this;
        }

        @NonNull
        public HttpRequest build() {
            // Only the URL is checked; the method and body are used as set.
            if (url == null) {
                throw new IllegalStateException("url is not set");
            }
            return new HttpRequest(this);
        }
    }
}
