/*
 * Models a linear video creative: its media files, optional skip offset, tracking events, click
 * handling, icons and a link to the InLine that supplies companions. LinearBuilder fills these
 * parts either by parsing a Linear XML element or by copying an existing Linear. It can also merge
 * tracking events, video clicks and icons from another linear ad, and its build turns the parts
 * into an immutable Linear. No Linear is built without a media file. Companions are not stored on
 * the Linear itself; they are reached through the InLine.
 */
package com.belbelix.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class Linear extends CreativeBase implements InLineCreative {

    @Nullable
    final Offset offset;

    @NonNull
    final List<MediaFile> mediaFiles;

    @NonNull
    final List<com.belbelix.sdk.vast.domain.Tracking> trackingEvents;

    @Nullable
    final VideoClicks videoClicks;

    @NonNull
    final List<Icon> icons;

    /**
     * The InLine that answers pickCompanion. It stays null until a builder sets it, as
     * CreativeResolver.resolveCreatives does.
     */
    @Nullable
    final InLine companionAds;


    Linear(@Nullable String id, @Nullable String adId, @Nullable Integer sequence, @Nullable Offset offset,
           @NonNull List<MediaFile> mediaFiles, @NonNull List<Tracking> trackingEvents,
           @Nullable VideoClicks videoClicks, @NonNull List<Icon> icons,
           @Nullable InLine companionAds) {
        super(id, sequence, adId);
        this.offset = offset;
        this.companionAds = companionAds;
        // The lists are wrapped as unmodifiable views, so callers of this Linear cannot change
        // them through these fields.
        this.trackingEvents = Collections.unmodifiableList(trackingEvents);
        this.videoClicks = videoClicks;
        this.icons = Collections.unmodifiableList(icons);
        // The media files are filtered after every other field is assigned, so the filter, which
        // receives this Linear while it is still being built, sees those fields set.
        this.mediaFiles = Collections.unmodifiableList(MediaFiles.filterMediaFiles(mediaFiles, this));
    }

    @Nullable
    public com.belbelix.sdk.vast.domain.Companion pickCompanion(@Nullable com.belbelix.sdk.vast.domain.Companion.Picker picker) {
        // Delegates to the InLine; without one there is no companion to pick.
        return companionAds != null ? companionAds.pickCompanion(picker) : null;
    }

    /**
     * With no icons the result is null. With icons but no picker, the first icon in list order is
     * returned; otherwise the picker chooses from the read-only list.
     */
    public Icon pickIcon(@Nullable Icon.Picker picker) {
        if (icons.isEmpty()) {
            return null;
        } else if (picker != null) {
            return picker.pick(icons);
        } else {
            return icons.get(0);
        }
    }

    @NonNull
    @Override
    public List<MediaFile> getMediaFiles() {
        return mediaFiles;
    }

    @NonNull
    @Override
    public List<com.belbelix.sdk.vast.domain.Companion> getCompanions() {
        // Always empty, because companions for a Linear come through pickCompanion instead.
        return Collections.emptyList();
    }

    @NonNull
    LinearBuilder toBuilder() {
        return new LinearBuilder(this);
    }

    static class LinearBuilder extends CreativeBase.CreativeBaseBuilder {

        /**
         * Final because each constructor sets it once. The XML constructor always creates it,
         * though its threshold may be empty.
         */
        @Nullable
        private final Offset.OffsetBuilder offset;

        @Nullable
        private MediaFiles.MediaFilesBuilder mediaFiles;

        @Nullable
        private TrackingEventsGroup.TrackingEventsBuilder trackingEvents;

        @Nullable
        private VideoClicks.VideoClicksBuilder videoClicks;

        @Nullable
        private IconList.Builder icons;

        @Nullable
        private InLine companionAds;

        /**
         * Constructor used for "copy" builder.
         */
        private LinearBuilder(@NonNull Linear l) {
            super(l);
            this.offset = l.offset == null ? null : l.offset.builder();
            this.mediaFiles = new MediaFiles.MediaFilesBuilder(l.mediaFiles);
            this.trackingEvents = new TrackingEventsGroup.TrackingEventsBuilder(l.trackingEvents);
            this.videoClicks = l.videoClicks == null ? null : l.videoClicks.toBuilder();
            this.icons = new IconList.Builder(l.icons);
            // The InLine reference is shared with the source Linear, not rebuilt.
            this.companionAds = l.companionAds;
        }

        /**
         * Constructor used when parsed from xml.
         */
        LinearBuilder(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, null, "Linear");
            // The skipoffset attribute may be absent or may not match a known form. In that case
            // OffsetBuilder holds no threshold and the built Linear gets a null offset.
            this.offset = new Offset.OffsetBuilder(parser.getAttributeValue(null, "skipoffset"));
            // Each child handler must stop on its own element's END_TAG, so that this loop's
            // END_TAG test fires only at the closing Linear tag. A repeated child element replaces
            // the builder made for the earlier one.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String elementName = parser.getName();
                if ("MediaFiles".equalsIgnoreCase(elementName)) {
                    mediaFiles = new MediaFiles.MediaFilesBuilder(parser);
                } else if ("TrackingEvents".equalsIgnoreCase(elementName)) {
                    trackingEvents = new TrackingEventsGroup.TrackingEventsBuilder(parser);
                } else if ("VideoClicks".equalsIgnoreCase(elementName)) {
                    videoClicks = new VideoClicks.VideoClicksBuilder(parser);
                } else if ("Icons".equalsIgnoreCase(elementName)) {
                    icons = new IconList.Builder(parser);
                } else {
                    VastXmlUtils.skipElement(parser);
                }
            }
        }

        @NonNull
        LinearBuilder asBuilder() {
            return this;
        }

        @NonNull
        LinearBuilder mergeLinearContent(@NonNull LinearAd inLine) {
            // Tracking events and icons from the other ad are appended as fresh builders after the
            // ones already present. Nothing is deduplicated, so merging the same ad twice adds its
            // events twice.
            if (!inLine.trackingEvents.isEmpty()) {
                if (this.trackingEvents == null) {
                    this.trackingEvents = new TrackingEventsGroup.TrackingEventsBuilder();
                }
                for (Tracking trackingEvent : inLine.trackingEvents) {
                    this.trackingEvents.addEvent(trackingEvent.toBuilder());
                }
            }
            // Video clicks are always merged, so an empty builder is created first when none
            // exists; the merge rules belong to VideoClicksBuilder.mergeFrom.
            if (this.videoClicks == null) {
                this.videoClicks = new VideoClicks.VideoClicksBuilder();
            }
            this.videoClicks.mergeFrom(inLine.videoClicks);
            if (!inLine.icons.isEmpty()) {
                if (this.icons == null) {
                    this.icons = new IconList.Builder(Collections.<Icon>emptyList());
                }
                for (Icon icon : inLine.icons) {
                    this.icons.add(icon.builder());
                }
            }

            return this;
        }

        @NonNull
        LinearBuilder setCompanionAds(@Nullable InLine companionAds) {
            this.companionAds = companionAds;
            return this;
        }

        @Nullable
        protected Linear createLinear(@Nullable String eventId, @Nullable Integer sequence, @Nullable String adId) {
            // A missing or empty media list means no Linear: null is returned before any other
            // part is built.
            List<MediaFile> mediaFilesList = mediaFiles == null ? null : mediaFiles.build();
            if (mediaFilesList == null || mediaFilesList.isEmpty()) {
                return null;
            }

            // Missing tracking and icon builders are replaced by empty ones and stored back on
            // this builder, so both lists are produced by a builder.
            if (trackingEvents == null) {
                trackingEvents = new TrackingEventsGroup.TrackingEventsBuilder();
            }
            if (icons == null) {
                icons = new IconList.Builder();
            }

            Offset offsetList = offset == null ? null : offset.build();
            List<Tracking> trackingsList = trackingEvents.build();
            VideoClicks videoClicksWrapper = videoClicks == null ? null : videoClicks.build();
            List<Icon> iconList = icons.build();

            return new Linear(eventId, adId, sequence, offsetList, mediaFilesList, trackingsList,
                    videoClicksWrapper, iconList, companionAds);
        }

        @NonNull
        @Override
        CreativeBaseBuilder asBaseBuilder() {
            return asBuilder();
        }

        @Nullable
        @Override
        protected CreativeBase build(@Nullable String eventId, @Nullable Integer sequence, @Nullable String adId) {
            // The base builder supplies id, sequence and ad id here. The result is null when there
            // are no media files.
            return createLinear(eventId, sequence, adId);
        }
    }
}
