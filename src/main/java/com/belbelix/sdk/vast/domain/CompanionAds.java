/*
 * Represents a CompanionAds creative, which is a non-empty list of Companion entries plus an
 * optional link to the owning InLine; id, sequence and adId are kept in CreativeBase. The Builder
 * either parses a CompanionAds element, keeping only Companion children, or copies an existing
 * instance via toBuilder. The creative-level attributes are set afterwards through the
 * CreativeBase setters, as InLineCreative.Builder does. CreativeBase.Builder.build calls create,
 * which yields null when no companion survives building. As an InLineCreative it contributes
 * companions but no media files.
 */
package com.belbelix.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class CompanionAds extends CreativeBase implements Creative, InLineCreative {

    @Nullable
    final InLine inLine;
    @NonNull
    final List<Companion> companions;

    private CompanionAds(@Nullable String id,
                         @Nullable String adId,
                         @Nullable Integer sequence,
                         @NonNull List<Companion> companions,
                         @Nullable InLine inline) {

        super(id, sequence, adId);
        this.inLine = inline;
        // Wrapped so that callers of getCompanions cannot change the list through this reference.
        this.companions = Collections.unmodifiableList(companions);
    }

    @NonNull
    CompanionAds.Builder toBuilder() {
        return new CompanionAds.Builder(this);
    }

    @Override
    @NonNull
    public List<MediaFile> getMediaFiles() {
        // Companion creatives add nothing to InLine.getMediaFiles.
        return Collections.emptyList();
    }

    @Override
    @NonNull
    public List<Companion> getCompanions() {
        return companions;
    }

    static class Builder extends CreativeBase.Builder {

        @Nullable
        private List<Companion.CompanionBuilder> companions;
        @Nullable
        private InLine inLine;

        private Builder(@NonNull CompanionAds companionAds) {
            super(companionAds);
            // Each Companion is turned back into a CompanionBuilder, so a rebuild produces fresh
            // Companion objects.
            companions = new ArrayList<>(companionAds.companions.size());
            for (Companion companion : companionAds.companions) {
                companions.add(companion.builder());
            }
        }

        Builder(@NonNull XmlPullParser parser) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, null, "CompanionAds");
            // This relies on CompanionBuilder and skipElement each consuming their child through
            // its end tag, so the next END_TAG seen here is the one closing CompanionAds.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String tagName = parser.getName();
                // Matching is case-insensitive, and any other child element is skipped whole.
                if ("Companion".equalsIgnoreCase(tagName)) {
                    if (companions == null) {
                        companions = new ArrayList<>();
                    }
                    companions.add(new Companion.CompanionBuilder(parser));
                    continue;
                }
                VastXmlUtils.skipElement(parser);
            }
        }

        @NonNull
        CompanionAds.Builder self() {
            return this;
        }

        /**
         * The XML constructor never sets inLine; the owning ad is attached only through this
         * setter.
         */
        @NonNull
        CompanionAds.Builder setInLine(@Nullable InLine inLine) {
            this.inLine = inLine;
            return this;
        }

        @Nullable
        protected CompanionAds createCompanionAds(@Nullable String id,
                                                  @Nullable Integer sequence,
                                                  @Nullable String adId) {
            // With no parsed or copied companions there is no creative, so
            // InLineCreative.Builder.build also returns null for this Creative.
            if (companions == null || companions.isEmpty()) {
                return null;
            }

            // This local list shadows the field. Builders that return null are dropped: two
            // builders with one failing give a one-element list, and if all of them fail the
            // result is null.
            List<Companion> companions = new ArrayList<>(this.companions.size());
            for (Companion.CompanionBuilder companionBuilder : this.companions) {
                Companion companion = companionBuilder.build();
                if (companion != null) {
                    companions.add(companion);
                }
            }
            return companions.isEmpty() ? null
                    : new CompanionAds(
                    id,
                    adId,
                    sequence,
                    companions,
                    inLine
            );
        }

        @Override
        @NonNull
        CreativeBase.Builder asBuilder() {
            return self();
        }

        /**
         * This is called by CreativeBase.Builder.build. Note that the parameter order here (id,
         * sequence, adId) differs from the constructor's order (id, adId, sequence).
         */
        @Nullable
        @Override
        protected CreativeBase create(@Nullable String id,
                                      @Nullable Integer sequence,
                                      @Nullable String adId) {
            return createCompanionAds(id, sequence, adId);
        }
    }
}
