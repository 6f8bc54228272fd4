package com.mopub.nativeads;

import android.location.Location;

import java.util.EnumSet;

/**
 * Stand-in for MoPub's native ad request parameters (MoPub is not served): targeting keywords, a
 * location and the assets the ad is to carry.
 */
public class RequestParameters {

    public enum NativeAdAsset {
        TITLE("title"),
        TEXT("text"),
        CALL_TO_ACTION_TEXT("ctatext"),
        ICON_IMAGE("iconimage"),
        MAIN_IMAGE("mainimage"),
        STAR_RATING("starrating");

        private final String name;

        NativeAdAsset(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static class Builder {
        private String keywords;
        private Location location;
        private EnumSet<NativeAdAsset> desiredAssets;

        public Builder keywords(String keywords) {
            this.keywords = keywords;
            return this;
        }

        public Builder location(Location location) {
            this.location = location;
            return this;
        }

        public Builder desiredAssets(EnumSet<NativeAdAsset> desiredAssets) {
            this.desiredAssets = EnumSet.copyOf(desiredAssets);
            return this;
        }

        public RequestParameters build() {
            return new RequestParameters(this);
        }
    }

    private final String keywords;
    private final Location location;
    private final EnumSet<NativeAdAsset> desiredAssets;

    private RequestParameters(Builder builder) {
        keywords = builder.keywords;
        location = builder.location;
        desiredAssets = builder.desiredAssets;
    }

    /**
     * These getters are package-private here, so only classes in this package can read the
     * parameters; MoPub's getters are public.
     */
    String getKeywords() {
        return keywords;
    }

    Location getLocation() {
        return location;
    }

    EnumSet<NativeAdAsset> getDesiredAssets() {
        return desiredAssets;
    }
}
