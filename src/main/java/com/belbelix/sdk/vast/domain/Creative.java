/*
 * Turns a VAST Creative element, or an already built creative, into a builder that holds a linear
 * sub-builder, a companion sub-builder, or neither. Parsing reads the id, sequence and adID
 * attributes of the Creative tag and hands them to whichever child builder it creates. build then
 * returns that child's result, or null when neither kind was found or both were.
 */
package com.belbelix.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

interface Creative {

    class CreativeBuilder {

        @Nullable
        private LinearAd.LinearBuilder linearBuilder;
        @Nullable
        private CompanionAds.Builder companionBuilder;

        /**
         * Only LinearAd and CompanionAds are recognised; any other Creative leaves both builders
         * null, so build returns null for it.
         */
        CreativeBuilder(@NonNull Creative creative) {
            if (creative instanceof LinearAd) {
                linearBuilder = ((LinearAd) creative).toBuilder();
            } else if (creative instanceof CompanionAds) {
                companionBuilder = ((CompanionAds) creative).toBuilder();
            }
        }

        CreativeBuilder(@NonNull XmlPullParser parser) throws XmlPullParserException, IOException {
            // The parser must sit on a Creative start tag; the loop below then runs until the
            // first end tag met at this level.
            parser.require(XmlPullParser.START_TAG, null, "Creative");
            String id = parser.getAttributeValue(null, "id");
            // Null when the sequence attribute is absent or not an integer, as readIntAttribute
            // swallows the parse failure.
            Integer sequence = VastXmlUtils.readIntAttribute(parser, "sequence");
            String adSlotId = parser.getAttributeValue(null, "adID");

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String name = parser.getName();
                // A second Linear replaces the first builder, while a Linear beside a CompanionAds
                // keeps both, which makes build return null.
                if ("Linear".equalsIgnoreCase(name)) {
                    linearBuilder = (LinearAd.LinearBuilder) new LinearAd.LinearBuilder(parser)
                            .setId(id)
                            .setAdSlotId(adSlotId)
                            .setSequence(sequence);
                } else if ("CompanionAds".equalsIgnoreCase(name)) {
                    companionBuilder = (CompanionAds.Builder) new CompanionAds.Builder(parser)
                            .setId(id)
                            .setAdSlotId(adSlotId)
                            .setSequence(sequence);
                } else {
                    VastXmlUtils.skipElement(parser);
                }
            }
        }

        @Nullable
        /* package */ Creative build() {
            if (linearBuilder != null && companionBuilder != null) {
                // A creative holding both kinds is rejected
                return null;
            } else if (linearBuilder != null) {
                return (Creative) linearBuilder.build();
            } else if (companionBuilder != null) {
                return (Creative) companionBuilder.build();
            }
            return null;
        }
    }
}
