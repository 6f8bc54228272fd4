/*
 * Parcelable value for the chosen video: its media URL, optional click-through URL and cache
 * status. The Builder can start empty, from an existing model or from a parcel. It will not build
 * without a media URL, and it sets a missing cache status to STREAMING. Reading from a parcel goes
 * through the Builder, so a parcel with an empty media URL makes createFromParcel return null.
 */
package com.belbelix.sdk.vast.domain;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import com.belbelix.sdk.vast.util.ParcelUtils;

/**
 * Model that holds media related info of Vast
 */
public class VastMediaModel implements Parcelable {

    /**
     * url to video file
     */
    @NonNull
    public final String mediaUrl;

    /**
     * Url cta of video
     */
    @Nullable
    public final String videoClickThroughUrl;

    /**
     * Status of the video caching which gets updated by the video cache manager
     */
    @NonNull
    public final CacheStatus cacheStatus;

    /**
     * Takes the URL and click-through from the media file. Processor passes STREAMING or
     * IS_LOADING as the status, depending on how the file is delivered.
     */
    VastMediaModel(@NonNull final MediaFile mediaFile,
                   @NonNull final CacheStatus cacheStatus) {
        this(mediaFile.url,
                mediaFile.getClickThrough(),
                cacheStatus);
    }

    @SuppressWarnings("WeakerAccess")
    @VisibleForTesting
    VastMediaModel(@NonNull final String mediaUrl,
                   @Nullable final String videoClickThroughUrl,
                   @NonNull final CacheStatus cacheStatus) {
        this.mediaUrl = mediaUrl;
        this.videoClickThroughUrl = videoClickThroughUrl;
        this.cacheStatus = cacheStatus;
    }

    /**
     * True for any status other than STREAMING or LOADED, for example IS_LOADING.
     */
    public boolean isVastEventSubscriberRequired() {
        return !(cacheStatus.status == CacheStatus.Status.STREAMING ||
                cacheStatus.status == CacheStatus.Status.LOADED);
    }

    @NonNull
    public static final Creator<VastMediaModel> CREATOR = new VastMediaModelCreator();

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The model's fields are final, so changes made on the returned builder never alter this
     * model; they only show up in a new build.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * The write order of media URL, nullable click-through, then cache status must match the
     * parcel Builder constructor.
     */
    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(mediaUrl);
        ParcelUtils.writeNullableString(dest, videoClickThroughUrl);
        ParcelUtils.writeParcelable(dest, flags, cacheStatus);
    }

    public static class Builder {

        @Nullable
        private String mediaUrl;
        @Nullable
        private String videoClickThroughUrl;
        @Nullable
        private CacheStatus cacheStatus;

        Builder() {
        }

        /**
         * Reads the fields in writeToParcel order; the cache status may come back null, and build
         * then sets it to STREAMING.
         */
        private Builder(@NonNull final Parcel in) {
            this.mediaUrl = in.readString();
            this.videoClickThroughUrl = ParcelUtils.readNullableString(in);
            this.cacheStatus = ParcelUtils.readParcelable(in, CacheStatus.CREATOR);
        }

        Builder(@NonNull final VastMediaModel vastMediaModel) {
            mediaUrl = vastMediaModel.mediaUrl;
            videoClickThroughUrl = vastMediaModel.videoClickThroughUrl;
            cacheStatus = vastMediaModel.cacheStatus;
        }

        /**
         * Returns null when the URL is null or empty. The default status is stored in the builder
         * itself, so later builds reuse that same object.
         */
        @Nullable
        public VastMediaModel build() {
            if (TextUtils.isEmpty(mediaUrl)) {
                return null;
            }

            // by default no caching is enabled
            if (cacheStatus == null) {
                cacheStatus = new CacheStatus(CacheStatus.Status.STREAMING);
            }

            return new VastMediaModel(mediaUrl, videoClickThroughUrl, cacheStatus);
        }

        @NonNull
        public Builder setCacheStatus(@NonNull final CacheStatus cacheStatus) {
            this.cacheStatus = cacheStatus;
            return this;
        }

        @NonNull
        public Builder setMediaUrl(@NonNull final String mediaUrl) {
            this.mediaUrl = mediaUrl;
            return this;
        }

        @NonNull
        public Builder setVideoClickThroughUrl(@NonNull final String videoClickThroughUrl) {
            this.videoClickThroughUrl = videoClickThroughUrl;
            return this;
        }
    }

    private static class VastMediaModelCreator implements Creator<VastMediaModel> {

        /**
         * May return null when the parceled media URL is empty, because Builder.build rejects it.
         */
        @Override
        public VastMediaModel createFromParcel(Parcel source) {
            return new Builder(source).build();
        }

        @Override
        public VastMediaModel[] newArray(int size) {
            return new VastMediaModel[size];
        }
    }
}
