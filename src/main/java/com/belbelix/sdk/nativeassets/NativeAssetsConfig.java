/*
 * Immutable per-ad configuration made of three prefetch flags, held in a PrefetchOptions value,
 * plus optional MediationInfo. The Builder turns unset flags into false. The prefetchOptions field
 * is passed directly to adapter factories as their resource requirements, and the public getters
 * read the same flags. Equality is by value, and the pool reuses an ad only when its config equals
 * the requested one, so two builders with identical settings share a pooled ad.
 */
package com.belbelix.sdk.nativeassets;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.nativeassets.mediation.NativeAdResourceLoader;

/**
 * Configuration of a {@link NativeAssetsAd} instance, which can be passed upon creation, via {@link
 * NativeAssetsAdPool#load(Context, String,
 * NativeAssetsConfig.Builder)}
 * and {@link NativeAssetsAdPool#load(Context, String, NativeAssetsConfig.Builder, NativeAssetsAdCallback)} methods to configure the ad:
 * if any image, icon or AdChoices icon should be prefetched.
 */
public class NativeAssetsConfig {

    /**
     * Used when a load call passes no builder. It equals any built config with all flags false and
     * no MediationInfo, because equality compares values.
     */
    @NonNull
    static final NativeAssetsConfig DEFAULT = new NativeAssetsConfig(PrefetchOptions.DEFAULT_OPTIONS, null);

    /**
     * Package-visible so NativeAssetsAdImpl can hand it to NativeAssetsAdapterFactory.
     */
    @NonNull
    final NativeAdResourceLoader.ResourceRequirements prefetchOptions;
    @Nullable
    private final MediationInfo mediationInfo;

    private NativeAssetsConfig(@NonNull final NativeAdResourceLoader.ResourceRequirements prefetchOptions,
                               @Nullable final MediationInfo mediationInfo) {
        this.prefetchOptions = prefetchOptions;
        this.mediationInfo = mediationInfo;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NativeAssetsConfig that = (NativeAssetsConfig) o;

        // Both constructor call sites pass a non-null PrefetchOptions, so this field is
        // dereferenced directly, while mediationInfo below is compared in a null-safe way.
        if (!prefetchOptions.equals(that.prefetchOptions)) {
            return false;
        }
        if (mediationInfo != null) {
            return mediationInfo.equals(that.mediationInfo);
        } else {
            return that.mediationInfo == null;
        }
    }

    @Override
    public int hashCode() {
        int result = prefetchOptions.hashCode();
        result = 31 * result + (mediationInfo != null ? mediationInfo.hashCode() : 0);
        return result;
    }

    /**
     * Checks if the icon of the AdChoicesView will be prefetched
     */
    public boolean prefetchAdChoiceIcon() {
        return prefetchOptions.requiresAdChoice();
    }

    /**
     * Checks if the icon will be prefetched
     */
    public boolean prefetchIcon() {
        return prefetchOptions.requiresIcon();
    }

    /**
     * Checks if the image will be prefetched
     */
    public boolean prefetchImage() {
        return prefetchOptions.requiresImage();
    }


    public static class Builder {
        @Nullable
        private Boolean iconEnabled;
        @Nullable
        private Boolean imageEnabled;
        @Nullable
        private Boolean adChoiceIconEnabled;
        @Nullable
        private MediationInfo mediationInfo;

        @NonNull
        public NativeAssetsConfig build() {
            // Nulls are replaced with false before they are unboxed into the PrefetchOptions
            // constructor, which takes primitives. The replacement is written back into the
            // builder, so a later build treats the flag as false rather than unset, with the same
            // result.
            if (iconEnabled == null) {
                iconEnabled = false;
            }
            if (imageEnabled == null) {
                imageEnabled = false;
            }
            if (adChoiceIconEnabled == null) {
                adChoiceIconEnabled = false;
            }
            // A new PrefetchOptions is built even when all flags are false. It still equals
            // DEFAULT_OPTIONS by value.
            final PrefetchOptions options = new PrefetchOptions(iconEnabled, imageEnabled, adChoiceIconEnabled);
            return new NativeAssetsConfig(options, mediationInfo);
        }

        /**
         * Sets if the icon of the AdChoicesView should be prefetched
         */
        @NonNull
        public Builder prefetchAdChoiceIcon(final boolean enabled) {
            this.adChoiceIconEnabled = enabled;
            return this;
        }

        /**
         * Sets if the icon should be prefetched
         */
        @NonNull
        public Builder prefetchIcon(final boolean enabled) {
            this.iconEnabled = enabled;
            return this;
        }

        /**
         * Sets if the image should be prefetched
         */
        @NonNull
        public Builder prefetchImage(final boolean enabled) {
            this.imageEnabled = enabled;
            return this;
        }

        /**
         * Sets mediationInfo {@link MediationInfo}
         */
        @NonNull
        public Builder setMediationInfo(@Nullable MediationInfo mediationInfo) {
            this.mediationInfo = mediationInfo;
            return this;
        }
    }

    /**
     * Value implementation of the resource loader's requirements. requiresVast is always false, so
     * native configs never ask the loader for VAST.
     */
    private static class PrefetchOptions implements NativeAdResourceLoader.ResourceRequirements {

        static final PrefetchOptions DEFAULT_OPTIONS = new PrefetchOptions(false, false, false);

        private final boolean iconEnabled;
        private final boolean imageEnabled;
        private final boolean adChoiceIconEnabled;


        private PrefetchOptions(
                final boolean iconEnabled,
                final boolean imageEnabled,
                final boolean adChoiceIconEnabled) {

            this.iconEnabled = iconEnabled;
            this.imageEnabled = imageEnabled;
            this.adChoiceIconEnabled = adChoiceIconEnabled;
        }

        @Override
        public boolean requiresIcon() {
            return iconEnabled;
        }

        @Override
        public boolean requiresImage() {
            return imageEnabled;
        }

        @Override
        public boolean requiresAdChoice() {
            return adChoiceIconEnabled;
        }

        @Override
        public boolean requiresVast() {
            return false;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            PrefetchOptions that = (PrefetchOptions) o;
            // Compares only the three flags, so any two instances with the same settings are
            // interchangeable.
            return iconEnabled == that.iconEnabled
                    && imageEnabled == that.imageEnabled
                    && adChoiceIconEnabled == that.adChoiceIconEnabled;
        }

        @Override
        public int hashCode() {
            // Each flag adds 1 or 0 before multiplying by 31. For example, icon only gives 1, then
            // 31, then 961; image only gives 31; AdChoices only gives 1; all three give 993.
            int result = iconEnabled ? 1 : 0;
            result = 31 * result + (imageEnabled ? 1 : 0);
            result = 31 * result + (adChoiceIconEnabled ? 1 : 0);
            return result;
        }
    }
}
