/*
 * Describes one tracking event of a creative: the event type, the url to call and an optional
 * offset at which it applies. TrackingBuilder reads a Tracking XML element or copies an existing
 * Tracking. Its build() drops any entry that lacks an event or a url.
 */
package com.belbelix.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class Tracking {

    @NonNull
    public final TrackingEventType event;

    @Nullable
    public final Offset offset;

    @NonNull
    public final String url;

    private Tracking(@NonNull TrackingEventType event, @NonNull String url, @Nullable Offset offset) {
        this.event = event;
        this.url = url;
        this.offset = offset;
    }

    @NonNull
    TrackingBuilder toBuilder() {
        return new TrackingBuilder(this);
    }

    static class TrackingBuilder {

        @Nullable
        private final String url;

        @Nullable
        private final TrackingEventType event;

        @Nullable
        private final Offset.OffsetBuilder offset;

        /**
         * Constructor used for "copy" builder.
         */
        private TrackingBuilder(@NonNull Tracking t) {
            this.event = t.event;
            this.url = t.url;
            this.offset = t.offset == null ? null : t.offset.builder();
        }

        /**
         * Constructor used when parsed from xml.
         */
        TrackingBuilder(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, null, "Tracking");

            String event = parser.getAttributeValue(null, "event");
            // When TrackingEventType.parse returns null for this attribute, build() later returns
            // null.
            this.event = TrackingEventType.parse(event);
            // This builder is always created. When the offset attribute is missing or does not
            // match, its build() gives null and the Tracking has no offset.
            this.offset = new Offset.OffsetBuilder(parser.getAttributeValue(null, "offset"));
            this.url = VastXmlUtils.readText(parser);

            parser.require(XmlPullParser.END_TAG, null, "Tracking");
        }

        @Nullable
        Tracking build() {
            // The offset stays optional; only the url and the event are required.
            if (url == null || event == null) {
                return null;
            }

            return new Tracking(event, url, offset == null ? null : offset.build());
        }
    }
}
