/*
 * Accumulates Icon builders from an Icons element, from an existing list of icons, or through add,
 * then builds them into a list and drops icons whose builder returns null. The outer class only
 * hosts the nested Builder.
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

abstract class IconList {

    static class Builder {

        @Nullable
        private List<Icon.IconBuilder> builders;

        Builder() {

        }

        /**
         * Each Icon is turned back into its builder, so build produces new Icon instances.
         */
        Builder(@NonNull List<Icon> icons) {
            this.builders = new ArrayList<>(icons.size());
            for (Icon icon : icons) {
                builders.add(icon.builder());
            }
        }

        Builder(@NonNull XmlPullParser parser) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, null, "Icons");
            // Non-Icon children are skipped whole. The loop stops at the Icons end tag, provided
            // each IconBuilder consumes its element through the end tag.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                if ("Icon".equalsIgnoreCase(parser.getName())) {
                    // The list is created only when the first Icon appears, so an Icons element
                    // with no Icon children leaves it null.
                    if (builders == null) {
                        builders = new ArrayList<>();
                    }
                    builders.add(new Icon.IconBuilder(parser));
                } else {
                    VastXmlUtils.skipElement(parser);
                }
            }
        }

        @NonNull
        Builder add(@NonNull Icon.IconBuilder iconBuilder) {
            if (builders == null) {
                builders = new ArrayList<>();
            }
            builders.add(iconBuilder);
            return this;
        }

        @NonNull
        List<Icon> build() {
            // Returns the shared immutable Collections.emptyList when nothing was added, and a
            // fresh ArrayList otherwise.
            if (builders == null || builders.isEmpty()) {
                return Collections.emptyList();
            }

            List<Icon> toReturn = new ArrayList<>(builders.size());
            for (Icon.IconBuilder iconBuilder : builders) {
                // An icon whose builder returns null is left out, so three builders with one
                // failure give two icons.
                Icon icon = iconBuilder.build();
                if (icon != null) {
                    toReturn.add(icon);
                }
            }
            return toReturn;
        }
    }
}
