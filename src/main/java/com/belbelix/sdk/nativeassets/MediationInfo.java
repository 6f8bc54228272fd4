/*
 * Holds three optional strings (platform, SDK version and adapter version) as an immutable value.
 * The constructor is private, so instances are made only through the nested Builder. Equality and
 * hashing compare all three fields and treat null as a value of its own. NativeAssetsConfig uses
 * this equality when the pool decides whether a cached ad can be reused.
 */
package com.belbelix.sdk.nativeassets;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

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


    private MediationInfo(@Nullable String platform, @Nullable String sdkVersion, @Nullable String adapterVersion) {
        this.platform = platform;
        this.sdkVersion = sdkVersion;
        this.adapterVersion = adapterVersion;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MediationInfo that = (MediationInfo) o;
        // TextUtils.equals counts two nulls as equal and a null against a non-null as different.
        // This matches hashCode, where a null field contributes 0.
        return TextUtils.equals(platform, that.platform)
                && TextUtils.equals(sdkVersion, that.sdkVersion)
                && TextUtils.equals(adapterVersion, that.adapterVersion);
    }

    @Override
    public int hashCode() {
        // Combines the fields with the usual multiplier of 31, with 0 for a null field. An info
        // with all three fields unset therefore hashes to 0.
        int result = platform != null ? platform.hashCode() : 0;
        result = 31 * result + (sdkVersion != null ? sdkVersion.hashCode() : 0);
        result = 31 * result + (adapterVersion != null ? adapterVersion.hashCode() : 0);
        return result;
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
            // Unset fields stay null in the result. The builder keeps its values, so each call
            // returns a new instance with whatever has been set so far.
            return new MediationInfo(platform, sdkVersion, adapterVersion);
        }

        @NonNull
        public Builder setAdapterVersion(@NonNull String eventVersion) {
            // The value passed as eventVersion is stored as the adapter version.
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
