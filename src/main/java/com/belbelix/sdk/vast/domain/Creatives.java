/*
 * Collects one CreativeBuilder for each Creative child of a Creatives element, or for each
 * creative in an existing list. It then builds them into a list of creatives, dropping every one
 * whose builder yields null.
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

abstract class Creatives {

    static class CreativesBuilder {

        /**
         * Stays null until a Creative element is seen, so the no-argument constructor and a parse
         * with no Creative children both leave it null; build treats that as empty.
         */
        @Nullable
        private List<Creative.CreativeBuilder> creatives;

        /* package */ CreativesBuilder() {
        }

        /* package */ CreativesBuilder(@NonNull final List<Creative> creatives) {
            this.creatives = new ArrayList<>(creatives.size());
            for (Creative creative : creatives) {
                this.creatives.add(new Creative.CreativeBuilder(creative));
            }
        }

        /* package */ CreativesBuilder(@NonNull final XmlPullParser parser) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, null, "Creatives");

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                // Matched case-insensitively; any other child element is skipped together with its
                // whole subtree.
                if ("Creative".equalsIgnoreCase(parser.getName())) {
                    if (creatives == null) {
                        creatives = new ArrayList<>();
                    }
                    creatives.add(new Creative.CreativeBuilder(parser));
                } else {
                    VastXmlUtils.skipElement(parser);
                }
            }
        }

        @NonNull
        /* package */ List<Creative> build() {
            // Returns the shared immutable empty list here but a fresh ArrayList otherwise; with
            // three builders where one holds both linear and companion parts, the result has two
            // entries.
            if (creatives == null || creatives.isEmpty()) {
                return Collections.emptyList();
            } else {
                List<Creative> result = new ArrayList<>(creatives.size());
                for (Creative.CreativeBuilder creative : creatives) {
                    Creative built = creative.build();
                    if (built != null) {
                        result.add(built);
                    }
                }
                return result;
            }
        }
    }
}
