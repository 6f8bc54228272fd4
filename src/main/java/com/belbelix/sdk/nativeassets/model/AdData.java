/*
 * Wraps core native ad data together with an optional VAST tag that holds both raw xml and a
 * parsed VastModel. The Builder forwards the asset setters to a core NativeAdData.AdData.Builder
 * and keeps a separate VastTag.Builder for the VAST side. On build, the core data is built first
 * and any xml in its vast tag is copied into the VAST builder, so core xml replaces xml set
 * through setVastTag. getMediaModel reads through getVastModel, so both return null when there is
 * no tag or no parsed model.
 */
package com.belbelix.sdk.nativeassets.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.belbelix.sdk.vast.domain.VastMediaModel;
import com.belbelix.sdk.vast.domain.VastModel;

/**
 * Defines model for AdData object.
 */
public class AdData {

    /**
     * AdData object of core layer
     */
    @NonNull
    public final NativeAdData.AdData coreAdData;
    /**
     * VastTag object
     */
    @Nullable
    public final VastTag vastTag;

    /**
     * AdData with fields from builder
     *
     * @param coreAdData corresponding AdData object of core package
     * @param vastTag    vastTag object
     */
    private AdData(@NonNull final NativeAdData.AdData coreAdData, @Nullable final VastTag vastTag) {
        this.coreAdData = coreAdData;
        this.vastTag = vastTag;
    }

    @Deprecated
    @Nullable
    public VastModel getVastModel() {
        // Null when the builder had neither a model builder nor non-empty xml; a tag that carries
        // only xml also yields null here.
        return vastTag != null ?
                vastTag.vast :
                null;
    }

    @Nullable
    public VastMediaModel getMediaModel() {
        // Goes through the deprecated accessor so the null handling for a missing tag lives in one
        // place.
        final VastModel vastModel = getVastModel();
        return vastModel != null ?
                vastModel.mediaModel :
                null;
    }

    /**
     * Copy object and customise it
     *
     * @return Builder
     */
    @NonNull
    public Builder newBuilder() {
        // Carries over both the core data and the VAST tag, including its parsed model, so a
        // rebuilt copy keeps them.
        return new Builder(this);
    }

    public static class Builder {

        @NonNull
        private final NativeAdData.AdData.Builder adDataBuilder;
        @NonNull
        private VastTag.Builder vastTagBuilder;

        public Builder() {
            this.adDataBuilder = new NativeAdData.AdData.Builder();
            this.vastTagBuilder = new VastTag.Builder();
        }

        /**
         * Starts the VAST side empty; the core tag's xml still reaches the result because build
         * copies it over.
         */
        public Builder(@NonNull final NativeAdData.AdData adData) {
            this.adDataBuilder = adData.newBuilder();
            this.vastTagBuilder = new VastTag.Builder();
        }

        public Builder(@NonNull final AdData adData) {
            this.adDataBuilder = adData.coreAdData.newBuilder();
            // A missing tag starts a fresh builder, so setVastTag always has a builder to hand to
            // its setter.
            this.vastTagBuilder = adData.vastTag == null ?
                    new VastTag.Builder() :
                    adData.vastTag.newBuilder();
        }

        /**
         * Build object
         *
         * @return the corresponding AdData
         */
        @NonNull
        public AdData build() {
            final NativeAdData.AdData coreAdData = adDataBuilder.build();
            // Runs after the core build so the core tag's xml replaces any xml given via
            // setVastTag, while the parsed model is left alone; with no core tag, the VAST builder
            // keeps its own xml.
            if (coreAdData.vastTag != null) {
                vastTagBuilder.setXml(coreAdData.vastTag.xml);
            }
            // vastTag may be null here when the VAST builder holds neither a model builder nor
            // non-empty xml.
            return new AdData(coreAdData, vastTagBuilder.build());
        }

        @NonNull
        public Builder setAdChoice(@NonNull final NativeAdData.Setter<NativeAdData.AdData.AdChoice.Builder> setter) {
            adDataBuilder.setAdChoice(setter);
            return this;
        }

        @NonNull
        public Builder setAdChoice(@Nullable NativeAdData.AdData.AdChoice.Builder value) {
            // Null clears the ad choice in the core builder.
            adDataBuilder.setAdChoice(value);
            return this;
        }

        @NonNull
        public Builder setCallToAction(@Nullable final String value) {
            adDataBuilder.setCallToAction(value);
            return this;
        }

        @NonNull
        public Builder setIcon(@NonNull final NativeAdData.Setter<NativeAdData.AdData.Image.Builder> setter) {
            adDataBuilder.setIcon(setter);
            return this;
        }

        @NonNull
        public Builder setImage(@NonNull final NativeAdData.Setter<NativeAdData.AdData.Image.Builder> setter) {
            adDataBuilder.setImage(setter);
            return this;
        }

        @NonNull
        public Builder setStarRating(@NonNull final NativeAdData.Setter<NativeAdData.AdData.Rating.Builder> setter) {
            adDataBuilder.setStarRating(setter);
            return this;
        }

        @NonNull
        public Builder setText(@Nullable final String value) {
            adDataBuilder.setText(value);
            return this;
        }

        @NonNull
        public Builder setTitle(@Nullable final String value) {
            adDataBuilder.setTitle(value);
            return this;
        }

        @NonNull
        public Builder setVastTag(@NonNull final NativeAdData.Setter<VastTag.Builder> setter) {
            // The setter's return value replaces the current builder, so the setter must return
            // the builder it wants kept.
            this.vastTagBuilder = setter.set(this.vastTagBuilder);
            return this;
        }

    }

    /**
     * Unlike the core tag, holds the parsed VastModel next to the raw xml; build yields a tag only
     * when a model builder exists or the xml is non-empty.
     */
    public static class VastTag implements com.belbelix.sdk.nativeassets.model.VastTag {

        /**
         * Raw vast tag in xml
         */
        @Nullable
        public final String xml;
        @Nullable
        public final VastModel vast;

        /**
         * VastTag with any fields provided
         *
         * @param xml  the xml string
         * @param vast the parsed vast model
         */
        private VastTag(@Nullable final String xml, @Nullable final VastModel vast) {
            this.xml = xml;
            this.vast = vast;
        }

        @Override
        @Nullable
        public String getXml() {
            return xml;
        }

        /**
         * Copy object and customise it
         *
         * @return Builder
         */
        @NonNull
        public Builder newBuilder() {
            return new Builder(this);
        }

        public static class Builder {

            @Nullable
            private String xml;
            @Nullable
            private VastModel.Builder vastModelBuilder;

            public Builder() {
            }

            public Builder(@NonNull final VastTag vastTag) {
                this.xml = vastTag.xml;
                // A missing model stays null, so build can still return null when the xml is empty
                // too.
                this.vastModelBuilder = vastTag.vast == null ?
                        null :
                        vastTag.vast.newBuilder();
            }

            /**
             * Build object
             *
             * @return the corresponding VastTag
             */
            @Nullable
            public VastTag build() {
                // Example: with null xml and no setVast call this returns null; after one setVast
                // call the same builder returns a tag whose xml is null.
                if (vastModelBuilder == null && TextUtils.isEmpty(xml)) {
                    return null;
                }
                return new VastTag(xml, vastModelBuilder == null ? null : vastModelBuilder.build());
            }

            @NonNull
            public Builder setVast(@NonNull final VastModel.Setter<VastModel.Builder> setter) {
                // Created lazily so the setter always receives a builder to modify.
                if (vastModelBuilder == null) {
                    this.vastModelBuilder = new VastModel.Builder();
                }
                this.vastModelBuilder = setter.set(this.vastModelBuilder);
                return this;
            }

            @NonNull
            public Builder setVast(@Nullable final VastModel value) {
                // Null removes the parsed model, leaving only the xml to decide whether build
                // returns a tag.
                this.vastModelBuilder = value == null ? null : value.newBuilder();
                return this;
            }

            @NonNull
            public Builder setXml(@Nullable final String value) {
                // Overwritten by AdData.Builder.build whenever the core data carries a vast tag.
                this.xml = value;
                return this;
            }

        }
    }

}
