/*
 * Base for parsed VAST ads, holding the optional id and sequence, the required AdSystem, an
 * optional error tracker and the impressions. Its generic Builder keeps child builders for these
 * parts. Subclass parsers offer each child start tag to parseElement first, and build assembles
 * the parts and passes them to the subclass create. T is the concrete builder type that self
 * returns, so setters chain without casts.
 */
package com.belbelix.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Vast Ad implementation
 */
abstract class VastAd implements Ad {

    @Nullable
    final String id;
    @Nullable
    final Integer sequence;
    @NonNull
    final AdSystem adSystem;
    @Nullable
    final ErrorTracker error;
    @NonNull
    final List<Impression> impressions;

    protected VastAd(@Nullable String id,
                     @Nullable Integer sequence,
                     @NonNull AdSystem adSystem,
                     @Nullable ErrorTracker error,
                     @NonNull List<Impression> impressions) {

        this.id = id;
        this.sequence = sequence;
        this.adSystem = adSystem;
        this.error = error;
        this.impressions = Collections.unmodifiableList(impressions);
    }

    @Override
    public boolean isWrapper() {
        // Wrapper status is defined entirely by needsUnwrap; InLine answers false.
        return needsUnwrap();
    }

    abstract static class Builder<T extends Builder<T, R>, R extends VastAd> {

        @Nullable
        private String id;
        @Nullable
        private Integer sequence;
        /**
         * Stays null until the first Impression is added or an existing ad is copied.
         */
        @Nullable
        private ImpressionList.Builder impressionsBuilder;
        @Nullable
        private AdSystem.Builder adSystemBuilder;
        @Nullable
        private ErrorTracker.Builder errorBuilder;

        @NonNull
        abstract T self();

        Builder() {

        }

        /**
         * Copying turns each part back into a builder; errorBuilder stays null when the ad had no
         * error tracker.
         */
        Builder(@NonNull VastAd vastAd) {
            this.id = vastAd.id;
            this.sequence = vastAd.sequence;
            this.adSystemBuilder = vastAd.adSystem.toBuilder();
            this.errorBuilder = vastAd.error == null ? null : vastAd.error.toBuilder();
            this.impressionsBuilder = new ImpressionList.Builder(vastAd.impressions);
        }

        @NonNull
        public T setSequence(@Nullable Integer sequence) {
            this.sequence = sequence;
            return self();
        }

        @NonNull
        public T setId(@Nullable String id) {
            this.id = id;
            return self();
        }

        @Nullable
        protected abstract R create(@Nullable String id,
                                    @Nullable Integer sequence,
                                    @NonNull AdSystem adSystem,
                                    @Nullable ErrorTracker error,
                                    @NonNull List<Impression> impressions);

        /**
         * The list builder is created on first use with an empty seed, and impressions accumulate
         * in the order added.
         */
        protected void addImpression(@NonNull Impression.Builder impressionBuilder) {
            if (impressionsBuilder == null) {
                impressionsBuilder = new ImpressionList.Builder(Collections.<Impression>emptyList());
            }
            impressionsBuilder.add(impressionBuilder);
        }

        /**
         * Returns true when the element was consumed, so the caller's loop moves on. Returning
         * false leaves the parser on the start tag for the subclass. A repeated AdSystem or Error
         * replaces the earlier one, while each Impression is appended.
         */
        protected boolean parseElement(@NonNull XmlPullParser parser) throws XmlPullParserException, IOException {
            String tagName = parser.getName();
            if (AdSystem.TAG.equalsIgnoreCase(tagName)) {
                adSystemBuilder = new AdSystem.Builder(parser);
                return true;
            }
            if (ErrorTracker.TAG.equalsIgnoreCase(tagName)) {
                errorBuilder = new ErrorTracker.Builder(parser);
                return true;
            }
            if (Impression.TAG.equalsIgnoreCase(tagName)) {
                addImpression(new Impression.Builder(parser));
                return true;
            }
            return false;
        }

        @Nullable
        R build() {
            // An AdSystem element whose text was missing builds to null, so it rejects the ad just
            // as a missing element does.
            AdSystem adSystem = (adSystemBuilder == null) ? null : adSystemBuilder.build();
            if (adSystem == null) {
                // adSystem is required
                return null;
            }

            // No Impression element is required; without one the ad gets an empty list.
            List<Impression> impressions = (impressionsBuilder == null)
                    ? Collections.<Impression>emptyList()
                    : impressionsBuilder.build();

            // The error tracker is built only if an Error element was seen, and it is null when
            // that element had no URL. create may still return null for subclass rules, such as
            // InLine's required title and creatives.
            return create(
                    id,
                    sequence,
                    adSystem,
                    errorBuilder == null ? null : errorBuilder.build(),
                    impressions
            );
        }
    }
}
