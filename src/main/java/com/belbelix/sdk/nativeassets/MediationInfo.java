package com.belbelix.sdk.nativeassets;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * MediationInfo is used for publishers who use the NativeAssetsAd with Mediation as an extra param to carry mediation info
 */
public class MediationInfo {

    @Nullable
    private final String platform;
    @Nullable
    private final String sdkVersion;
    @Nullable
    private final String adapterVersion;


    /**
     * Only reachable through Builder.build(). A field stays null unless its setter was called, so
     * readers must accept null values.
     */
    private MediationInfo(@Nullable String platform, @Nullable String sdkVersion, @Nullable String adapterVersion) {
        this.platform = platform;
        this.sdkVersion = sdkVersion;
        this.adapterVersion = adapterVersion;
    }

    public static class Builder {
        @Nullable
        private String platform;
        @Nullable
        private String sdkVersion;
        @Nullable
        private String adapterVersion;

        @NonNull
        public MediationInfo build() {
            // Each call creates a new instance from the builder's current values, so one builder
            // can produce several objects.
            return new MediationInfo(platform, sdkVersion, adapterVersion);
        }

        @NonNull
        public Builder setAdapterVersion(@NonNull String eventVersion) {
            this.adapterVersion = eventVersion;
            return this;
        }

        @NonNull
        public Builder setPlatform(@NonNull String platform) {
            this.platform = platform;
            return this;
        }

        @NonNull
        public Builder setSdkVersion(@NonNull String sdkVersion) {
            this.sdkVersion = sdkVersion;
            return this;
        }
    }
}
