/*
 * Collects an icon's click-through URL and its click-tracking entries, either parsed from an
 * IconClicks element or copied from an existing instance. Tracking entries go into a
 * ClickTrackingList.Builder that is created on demand. build yields the immutable result only when
 * a click-through URL is present.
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
 * IconClicks Element of the Vast Document used for extract
 * the click tracking and click through values
 * of the ad
 */
class IconClicks {

    static final String TAG = "IconClicks";

    @NonNull
    final String clickThrough;
    @NonNull
    final List<ClickTracking> clickTrackings;

    IconClicks(@NonNull String clickThrough, @NonNull List<ClickTracking> clickTrackings) {
        this.clickThrough = clickThrough;
        // Wrapped so the tracking list cannot be changed through this object.
        this.clickTrackings = Collections.unmodifiableList(clickTrackings);
    }

    @NonNull
    Builder toBuilder() {
        return new Builder(this);
    }

    static class Builder {

        @Nullable
        private String clickThrough;
        @Nullable
        private ClickTrackingList.Builder clickTrackings;

        Builder(@NonNull IconClicks iconClicks) {
            this.clickThrough = iconClicks.clickThrough;
            // Copies the URL and turns the existing tracking entries back into builders.
            this.clickTrackings = new ClickTrackingList.Builder(iconClicks.clickTrackings);
        }

        Builder() {

        }

        Builder(@NonNull XmlPullParser parser) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, null, TAG);
            // The loop exits at the IconClicks end tag, which relies on readTextTag,
            // ClickTracking.Builder and skipElement each consuming their child through its end
            // tag.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String name = parser.getName();
                if ("IconClickThrough".equalsIgnoreCase(name)) {
                    // If several IconClickThrough elements appear, the last one wins, whereas each
                    // IconClickTracking is appended in document order.
                    this.clickThrough = VastXmlUtils.readTextTag(parser, name);
                } else if ("IconClickTracking".equalsIgnoreCase(name)) {
                    addClickTracking(new ClickTracking.Builder(parser, name));
                } else {
                    VastXmlUtils.skipElement(parser);
                }
            }
        }

        @NonNull
        Builder addClickTracking(@NonNull ClickTracking.Builder clickTracking) {
            // Created lazily, seeded with an empty list, so a builder without tracking entries
            // holds no list builder.
            if (clickTrackings == null) {
                clickTrackings = new ClickTrackingList.Builder(Collections.<ClickTracking>emptyList());
            }
            clickTrackings.add(clickTracking);
            return this;
        }

        @Nullable
        IconClicks build() {
            // The click-through URL is required; tracking entries are optional.
            if (clickThrough == null) {
                return null;
            }

            // Stored in the field so later build calls reuse the same list builder. With no
            // entries the result gets an empty tracking list.
            if (clickTrackings == null) {
                clickTrackings = new ClickTrackingList.Builder(Collections.<ClickTracking>emptyList());
            }

            return new IconClicks(
                    clickThrough,
                    clickTrackings.build()
            );
        }
    }
}
