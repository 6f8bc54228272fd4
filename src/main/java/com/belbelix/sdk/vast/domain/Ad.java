/*
 * Defines the contract for a parsed VAST ad and AdEntry, a changeable holder that either parses
 * one Ad element or reopens a built ad so it can be edited. An entry holds an inline builder, a
 * wrapper builder, or neither. Parsing fills whichever child element appears and copies the Ad's
 * id and sequence attributes onto it. build turns the entry back into an ad, or returns null when
 * it holds both kinds or neither.
 */
package com.belbelix.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Vast ad
 */
interface Ad {

    /**
     * @return true if this is a wrapper ad, otherwise false
     */
    boolean isWrapper();

    /**
     * Vast.pickCompanion and Vast.pickMediaFile leave out every ad for which this returns true.
     */
    boolean needsUnwrap();

    /**
     * Vast.resolveWrappers replaces each ad with this list in every unwrap round.
     */
    @NonNull
    List<Ad> getNestedAds();

    @NonNull
    Collection<MediaFile> getMediaFiles();

    @NonNull
    List<Companion> getCompanions();

    class AdEntry {

        @Nullable
        private InLine.Builder inLine;
        @Nullable
        private WrapperAd.WrapperAdBuilder wrapper;

        /**
         * An ad that is neither InLine nor WrapperAd leaves both builders null, so build later
         * returns null for it.
         */
        AdEntry(@NonNull final Ad ad) {
            if (ad instanceof InLine) {
                inLine = ((InLine) ad).toBuilder();
            } else if (ad instanceof WrapperAd) {
                wrapper = ((WrapperAd) ad).toBuilder();
            }
        }

        /**
         * Needs the parser on an Ad start tag and reads children up to the matching end tag. If
         * both InLine and Wrapper appear, both builders are set and build rejects the entry. A
         * repeated tag replaces the earlier builder.
         */
        AdEntry(@NonNull final XmlPullParser parser) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, null, "Ad");

            final String id = parser.getAttributeValue(null, "id");
            final Integer sequence = VastXmlUtils.readIntAttribute(parser, "sequence");

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    final String tagName = parser.getName();

                    if ("InLine".equalsIgnoreCase(tagName)) {
                        inLine = new InLine.Builder(parser)
                                .setId(id)
                                .setSequence(sequence);
                    } else if ("Wrapper".equalsIgnoreCase(tagName)) {
                        wrapper = new WrapperAd.WrapperAdBuilder(parser)
                                .setId(id)
                                .setSequence(sequence);
                    } else {
                        // skip all unknown tags
                        VastXmlUtils.skipElement(parser);
                    }
                }
            }

        }

        /**
         * Wrapper data is merged only into an inline entry; a wrapper entry is returned unchanged.
         */
        @NonNull
        AdEntry applyWrapper(@NonNull final WrapperAd wrapperAd) {
            if (inLine != null) {
                inLine.mergeWrapper(wrapperAd);
            }
            return this;
        }

        @Nullable
        Ad build() {
            if (this.inLine != null && this.wrapper != null) {
                // this is an attempt to build both wrapper and in line ad
                // this is invalid xml and we don't handle it
                return null;
            }

            if (this.inLine != null) {
                return this.inLine.build();
            } else if (this.wrapper != null) {
                return this.wrapper.build();
            }

            return null;
        }
    }
}
