/*
 * Models a linear VAST creative as tracking events, video clicks and icons, on top of the id,
 * sequence and ad slot fields of CreativeBase. LinearBuilder fills these parts either from a
 * Linear XML element or, through toBuilder, from an existing LinearAd. It plugs into
 * CreativeBaseBuilder by overriding asBaseBuilder and buildLinear. At build time any part that was
 * never set gets a default-constructed builder, so every LinearAd holds non-null lists and a
 * non-null VideoClicks.
 */
package com.belbelix.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class LinearAd extends CreativeBase implements Creative {

    @NonNull
    final List<Tracking> trackingEvents;
    @NonNull
    final VideoClicks videoClicks;
    @NonNull
    final List<Icon> icons;

    private LinearAd(
            @Nullable final String id,
            @Nullable final String adSlotId,
            @Nullable final Integer sequence,
            @NonNull final List<Tracking> trackingEvents,
            @NonNull final VideoClicks videoClicks,
            @NonNull final List<Icon> icons
    ) {
        super(id, sequence, adSlotId);

        // Both lists are wrapped read-only, so the built ad cannot be changed through them.
        this.trackingEvents = Collections.unmodifiableList(trackingEvents);
        this.videoClicks = videoClicks;
        this.icons = Collections.unmodifiableList(icons);
    }

    @NonNull
    LinearBuilder toBuilder() {
        // Seeds a builder with this ad's base fields and its three parts.
        return new LinearBuilder(this);
    }

    static class LinearBuilder extends CreativeBase.CreativeBaseBuilder {

        @Nullable
        private TrackingEventsGroup.TrackingEventsBuilder trackingEventsBuilder;
        @Nullable
        private VideoClicks.VideoClicksBuilder videoClicksBuilder;
        @Nullable
        private IconList.Builder iconsBuilder;

        public LinearBuilder(@NonNull final LinearAd linearAd) {
            super(linearAd);

            // Each part is turned back into its own builder, so build recreates it through the
            // same path as parsed data.
            trackingEventsBuilder = new TrackingEventsGroup.TrackingEventsBuilder(linearAd.trackingEvents);
            videoClicksBuilder = linearAd.videoClicks.toBuilder();
            iconsBuilder = new IconList.Builder(linearAd.icons);
        }

        /* package */ LinearBuilder(@NonNull final XmlPullParser parser) throws XmlPullParserException, IOException {
            // Only the three child elements below are read, and a repeated one replaces the
            // earlier builder; the Creative attributes are set afterwards by
            // Creative.CreativeBuilder through the chained setters.
            parser.require(XmlPullParser.START_TAG, null, "Linear");

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String name = parser.getName();
                if ("TrackingEvents".equalsIgnoreCase(name)) {
                    trackingEventsBuilder = new TrackingEventsGroup.TrackingEventsBuilder(parser);
                } else if ("VideoClicks".equalsIgnoreCase(name)) {
                    videoClicksBuilder = new VideoClicks.VideoClicksBuilder(parser);
                } else if ("Icons".equalsIgnoreCase(name)) {
                    iconsBuilder = new IconList.Builder(parser);
                } else {
                    VastXmlUtils.skipElement(parser);
                }
            }
        }

        @NonNull
        /* package */ LinearBuilder asBuilder() {
            return this;
        }

        /**
         * Missing parts get default-constructed builders, so a Linear element with no children
         * still builds an ad with no click-through; the defaults are stored in the fields, so a
         * later call reuses them.
         */
        @Nullable
        protected LinearAd createLinear(
                @Nullable final String id,
                @Nullable final Integer sequence,
                @Nullable final String adSlotId
        ) {
            if (trackingEventsBuilder == null) {
                trackingEventsBuilder = new TrackingEventsGroup.TrackingEventsBuilder();
            }
            if (videoClicksBuilder == null) {
                videoClicksBuilder = new VideoClicks.VideoClicksBuilder();
            }
            if (iconsBuilder == null) {
                iconsBuilder = new IconList.Builder();
            }
            return new LinearAd(
                    id,
                    adSlotId,
                    sequence,
                    // LinearAd specific
                    trackingEventsBuilder.build(),
                    videoClicksBuilder.build(),
                    iconsBuilder.build());
        }

        @NonNull
        @Override
        /* package */ CreativeBaseBuilder asBaseBuilder() {
            // Returns this same builder typed as the base, so base-class code can call back into
            // it.
            return asBuilder();
        }

        @Nullable
        @Override
        protected CreativeBase buildLinear(
                @Nullable String id,
                @Nullable Integer sequence,
                @Nullable String adSlotId
        ) {
            // The base builder supplies id, sequence and ad slot, and the linear parts come from
            // this builder's fields.
            return createLinear(id, sequence, adSlotId);
        }
    }
}
