/*
 * Gathers Tracking builders from one of three sources: a parsed TrackingEvents element, a list of
 * already built Tracking items, or addEvent calls one at a time. Its build method turns them into
 * a list of built Tracking items. The builder list is created only when the first event arrives.
 * Having no events at all yields an empty list.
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

abstract class TrackingEventsGroup {

    static class TrackingEventsBuilder {
        @Nullable
        private List<Tracking.TrackingBuilder> events;

        TrackingEventsBuilder() {
        }

        /**
         * Turns each built Tracking back into a builder so the group can be changed and built
         * again.
         */
        TrackingEventsBuilder(@NonNull final List<Tracking> events) {
            this.events = new ArrayList<>(events.size());
            for (Tracking event : events) {
                this.events.add(event.toBuilder());
            }
        }

        /**
         * Needs the parser on a TrackingEvents start tag. Each Tracking child goes to its own
         * TrackingBuilder, and any other child is skipped until the closing tag.
         */
        TrackingEventsBuilder(@NonNull final XmlPullParser parser) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, null, "TrackingEvents");

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    final String tagName = parser.getName();

                    if ("Tracking".equalsIgnoreCase(tagName)) {
                        if (this.events == null) {
                            this.events = new ArrayList<>();
                        }
                        this.events.add(new Tracking.TrackingBuilder(parser));
                    } else {
                        // skip all unknown tags
                        VastXmlUtils.skipElement(parser);
                    }
                }
            }
        }

        @NonNull
        public TrackingEventsBuilder addEvent(@NonNull final Tracking.TrackingBuilder trackingBuilder) {
            if (events == null) {
                events = new ArrayList<>();
            }

            events.add(trackingBuilder);
            return this;
        }

        /**
         * Builders that build to null are dropped, so three events where one fails give a two-item
         * list. With no events, the shared empty list is returned.
         */
        @NonNull
        List<Tracking> build() {
            if (events == null || events.isEmpty()) {
                return Collections.emptyList();
            }

            final List<Tracking> trackings = new ArrayList<>(events.size());
            for (Tracking.TrackingBuilder builder : events) {
                final Tracking tracking = builder.build();
                if (tracking != null) {
                    trackings.add(tracking);
                }
            }
            return trackings;
        }
    }

}
