/*
 * Holds the id, sequence and adId shared by VAST creatives and supplies builders for them. Each
 * setter stores its value and returns asBuilder(), so a subclass can hand back its own builder
 * type for chaining. build() passes the collected values to create(). In CreativeBaseBuilder,
 * create() forwards to build(String, Integer, String), which forwards to buildLinear, and
 * buildLinear yields null unless a subclass overrides it.
 */
package com.belbelix.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Attributes of the Creative element shared by every creative: id, sequence and adID.
 */
abstract class CreativeBase {

    @Nullable
    final String id;
    @Nullable
    final Integer sequence;
    @Nullable
    final String adId;

    CreativeBase(@Nullable String id, @Nullable Integer sequence, @Nullable String adId) {
        this.id = id;
        this.sequence = sequence;
        this.adId = adId;
    }

    /**
     * Builder of a creative's id, sequence and adID; the subclass makes the creative in create().
     */
    abstract static class Builder {

        @Nullable
        private String id;
        @Nullable
        private Integer sequence;
        @Nullable
        private String adId;

        Builder() {
        }

        /**
         * Copies the three values out of creative without keeping the creative itself, so later
         * setter calls change only the builder.
         */
        Builder(@NonNull CreativeBase creative) {
            id = creative.id;
            sequence = creative.sequence;
            adId = creative.adId;
        }

        @NonNull
        abstract Builder asBuilder();

        @NonNull
        Builder setId(@Nullable String id) {
            this.id = id;
            return asBuilder();
        }

        @NonNull
        Builder setAdId(@Nullable String adId) {
            this.adId = adId;
            return asBuilder();
        }

        /**
         * The ad slot id and adId share one field, so whichever setter runs last decides the
         * value.
         */
        @NonNull
        Builder setAdSlotId(@Nullable String adSlotId) {
            return setAdId(adSlotId);
        }

        @NonNull
        Builder setSequence(@Nullable Integer sequence) {
            this.sequence = sequence;
            return asBuilder();
        }

        @Nullable
        protected abstract CreativeBase create(@Nullable String id,
                                               @Nullable Integer sequence,
                                               @Nullable String adId);

        /**
         * May return null, because create() may; with CreativeBaseBuilder that happens when no
         * override goes past the default buildLinear.
         */
        @Nullable
        CreativeBase build() {
            return create(id, sequence, adId);
        }
    }

    /**
     * Builder of linear creatives: Linear overrides build(String, Integer, String), LinearAd
     * overrides buildLinear, to which the former hands over by default.
     */
    abstract static class CreativeBaseBuilder extends Builder {

        CreativeBaseBuilder() {
        }

        CreativeBaseBuilder(@NonNull CreativeBase creative) {
            super(creative);
        }

        @NonNull
        abstract CreativeBaseBuilder asBaseBuilder();

        @Nullable
        @Override
        protected CreativeBase create(@Nullable String id, @Nullable Integer sequence, @Nullable String adId) {
            return build(id, sequence, adId);
        }

        @Nullable
        protected CreativeBase build(@Nullable String id, @Nullable Integer sequence, @Nullable String adId) {
            return buildLinear(id, sequence, adId);
        }

        @Nullable
        protected CreativeBase buildLinear(@Nullable String id, @Nullable Integer sequence, @Nullable String adId) {
            return null;
        }
    }
}
