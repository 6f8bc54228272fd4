/*
 * Immutable endpoint settings for the insights client: name, url, timeout and an optional cache
 * directory. InsightsConfigBuilder fills any blank or missing name, url or timeout with a default,
 * and leaves cacheDir null. equals and hashCode cover all four fields. ClientHolder.updateConfig
 * relies on this to decide whether its queue and tracker must be rebuilt. The builder only has a
 * setter for url, so name and timeout always take their defaults there.
 */
package com.belbelix.sdk.insights;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.File;

@SuppressWarnings("all")
public final class ClientConfig {

    @NonNull
    final String name;
    @NonNull
    final String url;
    final int timeout;
    @Nullable
    final File cacheDir;

    private ClientConfig(@NonNull String name, @NonNull String url, int timeout, @Nullable File cacheDir) {
        this.name = name;
        this.url = url;
        this.timeout = timeout;
        this.cacheDir = cacheDir;
    }

    @Override
    public boolean equals(@Nullable Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof ClientConfig)) {
            return false;
        }

        ClientConfig config = (ClientConfig) object;

        // name and url are never null on a built config, so only cacheDir needs a null-aware
        // comparison.
        return this.timeout == config.timeout && this.name.equals(config.name) && this.url.equals(config.url) && (this.cacheDir != null ? this.cacheDir.equals(config.cacheDir) : config.cacheDir == null);
    }

    @Override
    public int hashCode() {
        int result = this.name.hashCode();
        result = 31 * result + this.url.hashCode();
        result = 31 * result + this.timeout;
        result = 31 * result + (this.cacheDir != null ? this.cacheDir.hashCode() : 0);
        return result;
    }

    public static class InsightsConfigBuilder {

        @Nullable
        private String name;
        @Nullable
        private String url;
        @Nullable
        private Integer timeout;
        @Nullable
        private File cacheDir;

        @NonNull
        public ClientConfig.InsightsConfigBuilder setUrl(@Nullable String url) {
            this.url = url;
            return this;
        }

        @NonNull
        public ClientConfig build() {
            // TextUtils.isEmpty treats null and "" alike, so either one gets the default name, and
            // the same holds for url.
            if (TextUtils.isEmpty(this.name)) {
                this.name = "Belbelix_Insights";
            }
            if (TextUtils.isEmpty(this.url)) {
                this.url = "https://signals.example/v1/config";
            }
            // The value is passed unchanged to HttpClient by UploadQueue's builder.
            if (this.timeout == null) {
                this.timeout = 60000;
            }
            return new ClientConfig(this.name, this.url, this.timeout, this.cacheDir);
        }

    }

}
