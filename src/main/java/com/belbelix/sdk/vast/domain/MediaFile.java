/*
 * Describes one playable media file of a linear creative: where to fetch it, its delivery mode,
 * MIME type, pixel size and optional encoding hints. MediaFileBuilder reads the attributes and url
 * text of a MediaFile XML element, or copies an existing MediaFile. Its build() returns null
 * unless the required values are present. A built MediaFile can hold the Linear it belongs to and
 * forwards companion, icon and click-through lookups to it.
 */
package com.belbelix.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MediaFile {

    @Nullable
    final String mediaId;

    @NonNull
    final Delivery delivery;

    @Nullable
    private final Integer bitrate;

    public final int width;

    public final int height;

    @Nullable
    private final Boolean scalable;

    @Nullable
    private final Boolean maintainAspectRatio;

    @NonNull
    public final String mimeType;

    @NonNull
    final String url;

    /**
     * A back link to the owning creative. When it is null, pickCompanion, pickIcon and
     * getClickThrough all return null.
     */
    @Nullable
    final Linear linear;


    MediaFile(@Nullable String mediaId, @NonNull Delivery delivery, @NonNull String mimeType, @Nullable Integer bitrate,
              int width, int height, @Nullable Boolean scalable, @Nullable Boolean maintainAspectRatio, @NonNull String url,
              @Nullable Linear linear) {
        this.mediaId = mediaId;
        this.delivery = delivery;
        this.url = url;
        this.mimeType = mimeType;
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
        this.scalable = scalable;
        this.maintainAspectRatio = maintainAspectRatio;
        this.linear = linear;
    }

    @Nullable
    Companion pickCompanion(@Nullable Companion.Picker picker) {
        return linear != null ? linear.pickCompanion(picker) : null;
    }

    @Nullable
    Icon pickIcon(@Nullable Icon.Picker picker) {
        return linear != null ? linear.pickIcon(picker) : null;
    }

    @Nullable
    String getClickThrough() {
        // Each step in the chain may be null. The click-through uri is returned only when linear,
        // its videoClicks and their clickThrough are all present.
        String result = null;
        if (linear != null
                && linear.videoClicks != null
                && linear.videoClicks.clickThrough != null) {

            result = linear.videoClicks.clickThrough.uri;
        }
        return result;
    }

    @NonNull
    MediaFileBuilder toBuilder() {
        return new MediaFileBuilder(this);
    }

    static class MediaFileBuilder {

        @Nullable
        private final String mediaId;

        @Nullable
        private final Delivery delivery;

        @Nullable
        private final Integer bitrate;

        @Nullable
        private final Integer width;

        @Nullable
        private final Integer height;

        @Nullable
        private final Boolean scalable;

        @Nullable
        private final Boolean maintainAspectRatio;

        @Nullable
        private final String mimeType;

        @Nullable
        private final String url;

        /**
         * Not final, and null after either constructor, the copy constructor included; only
         * setLinear sets it.
         */
        @Nullable
        private Linear linear;

        /**
         * Constructor used for "copy" builder.
         */
        private MediaFileBuilder(@NonNull MediaFile mf) {
            this.mediaId = mf.mediaId;
            this.delivery = mf.delivery;
            this.mimeType = mf.mimeType;
            this.bitrate = mf.bitrate;
            this.width = mf.width;
            this.height = mf.height;
            this.scalable = mf.scalable;
            this.maintainAspectRatio = mf.maintainAspectRatio;
            this.url = mf.url;
        }

        /**
         * Constructor used when parsed from xml
         */
        MediaFileBuilder(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, null, "MediaFile");
            this.mediaId = parser.getAttributeValue(null, "id");
            String delivery = parser.getAttributeValue(null, "delivery");
            // An unknown or missing delivery value parses to null, which later makes build()
            // return null.
            this.delivery = Delivery.parse(delivery);
            this.mimeType = parser.getAttributeValue(null, "type");
            this.bitrate = VastXmlUtils.readIntAttribute(parser, "bitrate");
            // Width and height are kept boxed so that build() can check them for null; bitrate may
            // stay null without blocking the build.
            this.width = VastXmlUtils.readIntAttribute(parser, "width");
            this.height = VastXmlUtils.readIntAttribute(parser, "height");
            this.scalable = VastXmlUtils.readBooleanAttribute(parser, "scalable");
            this.maintainAspectRatio = VastXmlUtils.readBooleanAttribute(parser, "maintainAspectRatio");
            // The element's text is the url. After reading it the parser must sit on the MediaFile
            // END_TAG, which the require call checks.
            this.url = VastXmlUtils.readText(parser);
            parser.require(XmlPullParser.END_TAG, null, "MediaFile");
        }

        @NonNull
        public MediaFileBuilder setLinear(@Nullable Linear linear) {
            this.linear = linear;
            return this;
        }

        @Nullable
        MediaFile build() {
            // mediaId, bitrate, scalable and maintainAspectRatio are optional, but a missing url,
            // delivery, mimeType, width or height yields null. Width and height are unboxed to int
            // only after this check.
            if (url == null || delivery == null || mimeType == null || width == null || height == null) {
                return null;
            }
            return new MediaFile(mediaId, delivery, mimeType, bitrate, width, height, scalable, maintainAspectRatio, url, linear);
        }
    }

    enum Delivery {
        STREAMING,
        PROGRESSIVE;

        @Nullable
        public static Delivery parse(@Nullable String value) {
            for (Delivery delivery : values()) {
                // The value is compared case-insensitively with the constant names, so
                // "progressive" and "PROGRESSIVE" both give PROGRESSIVE. equalsIgnoreCase(null) is
                // false, so a null value ends in null.
                if (delivery.name().equalsIgnoreCase(value)) {
                    return delivery;
                }
            }
            return null;
        }
    }
}
