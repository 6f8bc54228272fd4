/*
 * Groups the click data of a linear creative: an optional click-through, plus lists of click
 * trackings and custom clicks. VideoClicksBuilder fills these from a VideoClicks XML element or
 * from an existing instance. It can also add the click trackings of another VideoClicks through
 * mergeFrom. At build time it uses empty lists for parts never seen, so clickThrough is the only
 * field that can be null in the result.
 */
package com.belbelix.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class VideoClicks {

    /**
     * Null when no ClickThrough child was parsed.
     */
    @Nullable
    final ClickThrough clickThrough;

    @NonNull
    final List<ClickTracking> clickTrackings;

    @NonNull
    final List<CustomClick> customClicks;

    private VideoClicks(
            @Nullable final ClickThrough clickThrough,
            @NonNull final List<ClickTracking> clickTrackings,
            @NonNull final List<CustomClick> customClicks
    ) {
        this.clickThrough = clickThrough;
        this.clickTrackings = Collections.unmodifiableList(clickTrackings);
        this.customClicks = Collections.unmodifiableList(customClicks);
    }

    @NonNull
    VideoClicksBuilder toBuilder() {
        return new VideoClicksBuilder(this);
    }

    static class VideoClicksBuilder {

        @Nullable
        private ClickThrough.Builder clickThroughBuilder;
        @Nullable
        private ClickTrackingList.Builder clickTrackingsBuilder;
        @Nullable
        private CustomClickList.Builder customClicksBuilder;

        /* package */ VideoClicksBuilder() {
        }

        /* package */ VideoClicksBuilder(@NonNull final VideoClicks videoClicks) {
            // A missing click-through stays null rather than becoming an empty builder.
            clickThroughBuilder = videoClicks.clickThrough == null
                    ? null
                    : videoClicks.clickThrough.toBuilder();
            clickTrackingsBuilder = new ClickTrackingList.Builder(videoClicks.clickTrackings);
            customClicksBuilder = new CustomClickList.Builder(videoClicks.customClicks);
        }

        /* package */ VideoClicksBuilder(@NonNull final XmlPullParser parser) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, null, "VideoClicks");
            // A later ClickThrough replaces an earlier one, while each ClickTracking and
            // CustomClick is added, so repeated elements accumulate.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if ("ClickThrough".equalsIgnoreCase(name)) {
                    clickThroughBuilder = new ClickThrough.Builder(parser);
                } else if ("ClickTracking".equalsIgnoreCase(name)) {
                    addClickTracking(new ClickTracking.Builder(parser, "ClickTracking"));
                } else if ("CustomClick".equalsIgnoreCase(name)) {
                    addCustomClick(new CustomClick.Builder(parser));
                } else {
                    VastXmlUtils.skipElement(parser);
                }
            }
        }

        /* package */ @NonNull
        VideoClicksBuilder mergeFrom(@NonNull VideoClicks wrapperVideoClicks) {
            // Only click trackings are taken from the other instance; its click-through and custom
            // clicks are ignored, so two tracking entries here plus one from the other instance
            // give three after build.
            if (!wrapperVideoClicks.clickTrackings.isEmpty()) {
                for (ClickTracking clickTracking : wrapperVideoClicks.clickTrackings) {
                    addClickTracking(clickTracking.toBuilder());
                }
            }

            return this;
        }

        /* package */ @NonNull
        VideoClicksBuilder addClickTracking(@NonNull final ClickTracking.Builder clickTracking) {
            // Created lazily from an empty list so that the first add has a list builder to go
            // into.
            if (clickTrackingsBuilder == null) {
                clickTrackingsBuilder = new ClickTrackingList.Builder(Collections.<ClickTracking>emptyList());
            }
            clickTrackingsBuilder.add(clickTracking);
            return this;
        }

        /* package */ @NonNull
        VideoClicksBuilder addCustomClick(final CustomClick.Builder customClick) {
            if (customClicksBuilder == null) {
                customClicksBuilder = new CustomClickList.Builder(Collections.<CustomClick>emptyList());
            }
            customClicksBuilder.add(customClick);
            return this;
        }

        /* package */ @NonNull
        VideoClicks build() {
            // These defaults make both lists non-null even when no such elements were parsed.
            if (clickTrackingsBuilder == null) {
                clickTrackingsBuilder = new ClickTrackingList.Builder(Collections.<ClickTracking>emptyList());
            }
            if (customClicksBuilder == null) {
                customClicksBuilder = new CustomClickList.Builder(Collections.<CustomClick>emptyList());
            }

            return new VideoClicks(
                    clickThroughBuilder == null ? null : (ClickThrough) clickThroughBuilder.build(),
                    clickTrackingsBuilder.build(),
                    customClicksBuilder.build());
        }
    }
}
