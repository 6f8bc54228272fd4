/*
 * Represents a VAST InLine ad, made of the shared VastAd fields plus a required ad title and a
 * non-empty creative list. The constructor passes that list through
 * CreativeResolver.resolveCreatives together with the new InLine. InLine.Builder leaves AdSystem,
 * Error and Impression children to VastAd.Builder.parseElement and reads AdTitle and Creatives
 * itself. VastAd.Builder.build checks the ad system, then calls create, which yields null without
 * a title or creatives. mergeWrapper folds a wrapper's impressions and creatives in before build.
 */
package com.belbelix.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class InLine extends VastAd {

    static final String TAG = "InLine";

    @NonNull
    final String adTitle;
    @NonNull
    final List<InLineCreative> creatives;

    private InLine(@Nullable String id,
                   @Nullable Integer sequence,
                   @NonNull AdSystem adSystem,
                   @NonNull String adTitle,
                   @Nullable ErrorTracker error,
                   @NonNull List<Impression> impressions,
                   @NonNull List<InLineCreative> creatives) {

        super(id, sequence, adSystem, error, impressions);
        this.adTitle = adTitle;
        // The resolver receives this InLine before the creatives field is assigned, so anything it
        // reads from the InLine must not rely on creatives at that point.
        this.creatives = Collections.unmodifiableList(
                CreativeResolver.resolveCreatives(creatives, this)
        );
    }

    @Nullable
    public Companion pickCompanion(@Nullable Companion.Picker picker) {
        // Companions from every creative are gathered in creative order, and creatives without
        // companions add nothing.
        List<Companion> companions = new ArrayList<>();
        for (InLineCreative creative : creatives) {
            companions.addAll(creative.getCompanions());
        }

        if (companions.isEmpty()) {
            return null;
        }
        // Without a picker the first collected companion is returned. For example, a first
        // creative with no companions and a second with A and B gives A.
        return (picker == null) ? companions.iterator().next() : picker.pick(companions);
    }

    @Override
    public boolean needsUnwrap() {
        // An InLine is already the final ad, so VastAd.isWrapper reports false for it.
        return false;
    }

    @Override
    @NonNull
    public List<Ad> getNestedAds() {
        // The ad is its own only nested ad, returned as an immutable singleton list.
        return Collections.<Ad>singletonList(this);
    }

    @Override
    @NonNull
    public Collection<MediaFile> getMediaFiles() {
        // Concatenates each creative's getMediaFiles list in creative order.
        List<MediaFile> mediaFiles = new ArrayList<>(creatives.size());
        for (InLineCreative creative : creatives) {
            mediaFiles.addAll(creative.getMediaFiles());
        }
        return mediaFiles;
    }

    @NonNull
    @Override
    public List<Companion> getCompanions() {
        // Uses the same gathering as pickCompanion but returns the whole list, which is empty when
        // no creative has companions.
        List<Companion> companions = new ArrayList<>(creatives.size());
        for (InLineCreative creative : creatives) {
            companions.addAll(creative.getCompanions());
        }
        return companions;
    }

    @NonNull
    InLine.Builder toBuilder() {
        return new InLine.Builder(this);
    }

    /**
     * InLine Builder.
     */
    static class Builder extends VastAd.Builder<InLine.Builder, VastAd> {

        @Nullable
        private String adTitle;
        /**
         * Stays null if no Creatives element was parsed, and then createInLine returns null.
         */
        @Nullable
        private CreativeResolver.Creatives creatives;

        @NonNull
        @Override
        Builder self() {
            // Returns this builder, so VastAd.Builder setters chain with the InLine.Builder type.
            return inLineBuilder();
        }

        Builder(@NonNull InLine inline) {
            super(inline);
            this.adTitle = inline.adTitle;
            // The resolved creatives are wrapped in a new Creatives holder so they can be rebuilt.
            this.creatives = new CreativeResolver.Creatives(inline.creatives);
        }

        Builder(@NonNull XmlPullParser parser) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, null, TAG);
            while (parser.next() != XmlPullParser.END_TAG) {
                // Start tags claimed by parseElement (AdSystem, Error, Impression) are consumed
                // there. Only the remaining tags reach the checks below, and unknown ones are
                // skipped whole.
                if (parser.getEventType() != XmlPullParser.START_TAG || parseElement(parser)) {
                    continue;
                }

                String tagName = parser.getName();
                if ("AdTitle".equalsIgnoreCase(tagName)) {
                    // A repeated AdTitle overwrites the earlier one, and a second Creatives
                    // element replaces the first holder.
                    adTitle = VastXmlUtils.readTextTag(parser, tagName);
                } else if ("Creatives".equalsIgnoreCase(tagName)) {
                    this.creatives = new CreativeResolver.Creatives(parser);
                } else {
                    VastXmlUtils.skipElement(parser);
                }
            }
        }

        @Nullable
        @Override
        protected VastAd create(@Nullable String id,
                                @Nullable Integer sequence,
                                @NonNull AdSystem adSystem,
                                @Nullable ErrorTracker error,
                                @NonNull List impressions) {
            // This is the VastAd.Builder hook; it delegates with the impressions already built by
            // VastAd.Builder.build.
            return createInLine(id, sequence, adSystem, error, impressions);
        }

        @NonNull
        InLine.Builder mergeWrapper(@NonNull WrapperAd wrapper) {
            // Wrapper impressions are appended after those already held, in the wrapper's own
            // order.
            if (!wrapper.impressions.isEmpty()) {
                for (Impression impression : wrapper.impressions) {
                    addImpression(impression.toBuilder());
                }
            }

            // Wrapper creatives are merged only when this InLine already has a Creatives holder;
            // otherwise they are not added.
            if (!wrapper.creatives.isEmpty() && creatives != null) {
                creatives.addWrappers(wrapper.creatives);
            }
            return this;
        }

        @Nullable
        protected InLine createInLine(@Nullable String id,
                                      @Nullable Integer sequence,
                                      @NonNull AdSystem adSystem,
                                      @Nullable ErrorTracker error,
                                      @NonNull List<Impression> impressions) {
            if (adTitle == null) {
                // adTitle is required
                return null;
            }
            // A Creatives element is required, and it must resolve to at least one creative.
            List<InLineCreative> creatives = (this.creatives == null)
                    ? null
                    : this.creatives.getCreatives();
            if (creatives == null || creatives.isEmpty()) {
                return null;
            }

            return new InLine(
                    id,
                    sequence,
                    adSystem,
                    adTitle,
                    error,
                    impressions,
                    creatives
            );
        }

        @NonNull
        InLine.Builder inLineBuilder() {
            return this;
        }

    }
}
