/*
 * Bundles what rendering needs from a resolved Vast: an optional media model, an optional
 * companion model, an optional icon, and one flat list of TrackingEvent items. Processor.prepare
 * builds it in steps. It picks a media file and collects that file's linear impression, click and
 * tracking events. It then picks an icon and a companion, adds their events, and gives up when
 * there is neither a media URL nor a companion. The Builder copies a model so its media part can
 * be reworked through a Setter callback. Parceling writes and reads the four parts in one fixed
 * order.
 */
package com.belbelix.sdk.vast.domain;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.belbelix.sdk.vast.util.ParcelUtils;

/**
 * Vast model that holds all prepared info for rendering
 */
@Keep
public class VastModel implements Parcelable {

    /**
     * Video media info
     */
    @Nullable
    public final VastMediaModel mediaModel;

    /**
     * Aggregated tracking events that controller needs to handle
     */
    @NonNull
    public final List<TrackingEvent> trackings;

    /**
     * Companion info
     */
    @Nullable
    public final CompanionAdModel companionAdModel;

    /**
     * Icon that we need to show
     */
    @Nullable
    public final IconInfo iconModel;

    /**
     * trackings is kept as an unmodifiable view of the list passed in.
     */
    @VisibleForTesting
    VastModel(@Nullable final VastMediaModel mediaModel,
              @NonNull final List<TrackingEvent> trackings,
              @Nullable final CompanionAdModel companionAdModel,
              @Nullable final IconInfo iconModel) {
        this.mediaModel = mediaModel;
        this.trackings = Collections.unmodifiableList(trackings);
        this.companionAdModel = companionAdModel;
        this.iconModel = iconModel;
    }

    /**
     * The read order of media, trackings, companion, then icon must match writeToParcel.
     */
    private VastModel(@NonNull final Parcel in) {
        this.mediaModel = ParcelUtils.readParcelable(in, VastMediaModel.CREATOR);
        this.trackings = Collections.unmodifiableList(in.createTypedArrayList(TrackingEvent.CREATOR));
        this.companionAdModel = ParcelUtils.readParcelable(in, CompanionAdModel.CREATOR);
        this.iconModel = ParcelUtils.readParcelable(in, IconInfo.CREATOR);
    }

    public boolean hasVideo() {
        return mediaModel != null;
    }

    public boolean hasCompanionAd() {
        return companionAdModel != null;
    }

    @NonNull
    public Builder newBuilder() {
        return new Builder(this);
    }

    @NonNull
    public static final Creator<VastModel> CREATOR = new VastModelCreator();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        ParcelUtils.writeParcelable(dest, flags, mediaModel);
        dest.writeTypedList(trackings);
        ParcelUtils.writeParcelable(dest, flags, companionAdModel);
        ParcelUtils.writeParcelable(dest, flags, iconModel);
    }

    public static class Builder {

        @Nullable
        private VastMediaModel.Builder mediaBuilder;
        @Nullable
        private List<TrackingEvent> trackings;

        @Nullable
        private CompanionAdModel companionAdModel;
        @Nullable
        private IconInfo iconModel;

        public Builder() {
        }

        /**
         * The tracking list, icon and companion are shared by reference; only the media part gets
         * its own builder that can be edited.
         */
        Builder(@NonNull final VastModel model) {
            if (model.mediaModel != null) {
                mediaBuilder = model.mediaModel.newBuilder();
            }

            this.trackings = model.trackings;
            this.iconModel = model.iconModel;
            this.companionAdModel = model.companionAdModel;
        }

        /**
         * Returns null only when trackings is null, which is the case for a builder made with the
         * no-argument constructor, since nothing here sets trackings. The media model is null when
         * there is no media builder or its build rejects an empty URL.
         */
        @Nullable
        public VastModel build() {
            if (trackings == null) {
                return null;
            }

            return new VastModel(mediaBuilder != null ? mediaBuilder.build() : null,
                    trackings,
                    companionAdModel,
                    iconModel);
        }

        /**
         * Creates an empty media builder if needed, then keeps whatever the setter returns. A
         * different builder replaces the old one, and a null return drops the media, so build then
         * gives no media model.
         */
        @NonNull
        public Builder setVastMediaModel(@NonNull final VastModel.Setter<VastMediaModel.Builder> setter) {
            if (mediaBuilder == null) {
                mediaBuilder = new VastMediaModel.Builder();
            }

            mediaBuilder = setter.set(mediaBuilder);
            return this;
        }
    }

    /**
     * Setter for builder
     *
     * @param <T> type of builder
     */
    public interface Setter<T> {
        /**
         * Function which will use provided builder and sets value on it
         *
         * @param builder builder
         */
        T set(@NonNull T builder);
    }

    @Keep
    public static final class Processor {

        private Processor() {
        }

        /**
         * Event codes are assigned as in the code, with no mapping applied: the first impression
         * gets 1 and true, other impressions get 2, linear clicks 3, icon views 4, icon clicks 5,
         * companion clicks 6 and companion impressions 19. Linear tracking entries are mapped
         * through TrackingEvent.fromEvent.
         */
        @Nullable
        public static VastModel prepare(@NonNull final Vast vast,
                                        @Nullable final MediaFiles.Picker mediaFilePicker,
                                        @Nullable final Icon.Picker iconPicker,
                                        @Nullable final Companion.Picker companionPicker) {
            // first pick media file
            final MediaFile mediaFile = vast.pickMediaFile(mediaFilePicker);

            // aggregate vast events, keyed by numeric event type
            final List<TrackingEvent> events = new ArrayList<>();

            // process media file
            final VastMediaModel mediaModel;
            // A file delivered as STREAMING gets STREAMING status; any other delivery starts as
            // IS_LOADING.
            if (mediaFile != null) {

                mediaModel = new VastMediaModel(mediaFile,
                        mediaFile.delivery == MediaFile.Delivery.STREAMING
                                ? new CacheStatus(CacheStatus.Status.STREAMING)
                                : new CacheStatus(CacheStatus.Status.IS_LOADING));

                // Impression, click and tracking events are collected only when the media file has
                // a linear parent.
                if (mediaFile.linear != null) {

                    // The impressions live on the InLine that owns the linear: the first is the
                    // primary one.
                    final InLine inLine = mediaFile.linear.companionAds;
                    if (inLine != null && !inLine.impressions.isEmpty()) {
                        events.add(new TrackingEvent(1, inLine.impressions.get(0).uri, null, true));

                        // The subList is empty when there is only one impression. For impressions
                        // a, b and c the events are (1, a, true), (2, b, false) and (2, c, false).
                        for (Impression impression : inLine.impressions.subList(1, inLine.impressions.size())) {
                            events.add(new TrackingEvent(2, impression.uri, null, false));
                        }
                    }

                    if (mediaFile.linear.videoClicks != null) {
                        for (ClickTracking clickTracking : mediaFile.linear.videoClicks.clickTrackings) {
                            events.add(new TrackingEvent(3, clickTracking.uri, null, false));
                        }
                    }

                    // Tracking entries that fromEvent maps to null are left out.
                    if (!mediaFile.linear.trackingEvents.isEmpty()) {
                        for (Tracking tracking : mediaFile.linear.trackingEvents) {
                            final TrackingEvent event = TrackingEvent.fromEvent(tracking);
                            if (event != null) {
                                events.add(event);
                            }
                        }
                    }
                }
            } else {
                mediaModel = null;
            }

            // The icon comes only from the media file, so when there is no media there is no icon
            // and no icon events.
            final Icon pickedIcon = mediaFile == null ? null : mediaFile.pickIcon(iconPicker);
            final IconInfo iconInfo = pickedIcon == null ? null : new IconInfo(pickedIcon);

            final Companion pickedCompanion;

            if (mediaFile == null) {
                // if this is companion ad then we don't have media
                // and we need to get companion from root level
                pickedCompanion = vast.pickCompanion(companionPicker);
            } else {
                // With media, the companion is picked from the media file rather than from the
                // whole document.
                pickedCompanion = mediaFile.pickCompanion(companionPicker);
            }

            final CompanionAdModel companionAdModel = pickedCompanion == null
                    ? null
                    : new CompanionAdModel(pickedCompanion);

            // add icon events
            if (iconInfo != null) {
                for (String impression : iconInfo.viewTrackings) {
                    events.add(new TrackingEvent(4, impression, null, false));
                }

                for (String clickTracking : iconInfo.clickTrackings) {
                    events.add(new TrackingEvent(5, clickTracking, null, false));
                }
            }

            // add companion events
            if (companionAdModel != null) {
                // Each companion impression URL becomes a code-19 event, and each companion
                // click-tracking URL becomes a code-6 event.
                for (String impression : companionAdModel.impressionUrls) {
                    events.add(new TrackingEvent(19,
                            impression,
                            null,
                            false));
                }

                for (String clickTracking : companionAdModel.clickTrackingUrls) {
                    events.add(new TrackingEvent(6,
                            clickTracking,
                            null,
                            false));
                }
            }

            // if we don't have video and companion we can't proceed
            if (TextUtils.isEmpty(mediaFile == null ? null : mediaFile.url) && companionAdModel == null) {
                // Every event gathered so far is discarded when the media URL is null or empty and
                // no companion was picked.
                return null;
            }

            // Events keep the order they were added: linear impressions, linear clicks, linear
            // trackings, icon views, icon clicks, companion impressions, then companion clicks.
            return new VastModel(mediaModel, events, companionAdModel, iconInfo);
        }
    }

    private static class VastModelCreator implements Creator<VastModel> {
        @NonNull
        @Override
        public VastModel createFromParcel(@NonNull Parcel source) {
            // Delegates to the private parcel constructor, which reads the parts in writeToParcel
            // order.
            return new VastModel(source);
        }

        @NonNull
        @Override
        public VastModel[] newArray(int size) {
            return new VastModel[size];
        }
    }
}
