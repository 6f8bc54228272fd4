/*
 * Describes a creative inside an InLine, which exposes media files and companions. Its Builder
 * holds at most one Linear or CompanionAds builder, filled from a Creative element or copied from
 * an existing creative. The Creative element's id, sequence and adID attributes are read first and
 * applied to whichever child builder gets created. build returns the matching creative, or null.
 */
package com.belbelix.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

interface InLineCreative {

    @NonNull
    List<MediaFile> getMediaFiles();
    @NonNull
    List<Companion> getCompanions();

    class Builder {

        @Nullable
        private Linear.LinearBuilder linear;
        @Nullable
        private CompanionAds.Builder companionAds;

        /**
         * Creatives of any other type leave both builders null, so build returns null.
         */
        Builder(@NonNull InLineCreative creative) {
            if (creative instanceof Linear) {
                linear = ((Linear) creative).toBuilder();
            } else if (creative instanceof CompanionAds) {
                companionAds = ((CompanionAds) creative).toBuilder();
            }
        }

        Builder(@NonNull XmlPullParser parser) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, null, "Creative");
            // Attributes are read while the parser sits on the Creative start tag, before next
            // moves it into the children.
            String id = parser.getAttributeValue(null, "id");
            Integer sequence = VastXmlUtils.readIntAttribute(parser, "sequence");
            String adId = parser.getAttributeValue(null, "adID");

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String tagName = parser.getName();

                // A later Linear or CompanionAds child replaces an earlier one of the same kind.
                if ("Linear".equalsIgnoreCase(tagName)) {
                    linear = (Linear.LinearBuilder) new Linear.LinearBuilder(parser)
                            .setId(id)
                            .setAdId(adId)
                            .setSequence(sequence);
                } else if ("CompanionAds".equalsIgnoreCase(tagName)) {
                    companionAds = (CompanionAds.Builder) new CompanionAds.Builder(parser)
                            .setId(id)
                            .setAdId(adId)
                            .setSequence(sequence);
                } else {
                    VastXmlUtils.skipElement(parser);
                }
            }

        }

        @NonNull
        Builder addAll(@NonNull List<Creative> creatives) {
            // Only LinearAd items are merged, and only into a Linear builder; a builder holding
            // just CompanionAds ignores the list.
            if (!creatives.isEmpty() && linear != null) {
                for (Creative creative : creatives) {
                    if (creative instanceof LinearAd) {
                        linear.mergeLinearContent((LinearAd) creative);
                    }
                }
            }
            return this;
        }

        @Nullable
        InLineCreative build() {
            // A Creative with both a Linear and a CompanionAds child is rejected rather than
            // resolved to one of them; a Creative with neither child also yields null.
            if (linear != null && companionAds != null) {
                return null;
            }
            if (linear != null) {
                return (InLineCreative) linear.build();
            }
            if (companionAds != null) {
                return (InLineCreative) companionAds.build();
            }
            return null;
        }
    }
}
