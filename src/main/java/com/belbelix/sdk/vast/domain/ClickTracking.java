/*
 * Holds a click-tracking URI with an optional id. It is parsed by the shared TrackingBase.Builder
 * under whatever element name the caller gives, and this class only supplies the factory used by
 * build.
 */
package com.belbelix.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class ClickTracking extends TrackingBase {

    private ClickTracking(@NonNull String uri, @Nullable String id) {
        super(uri, id);
    }

    @NonNull
    ClickTracking.Builder toBuilder() {
        return new ClickTracking.Builder(this);
    }

    static class Builder extends TrackingBase.Builder {

        Builder(@NonNull ClickTracking clickTracking) {
            super(clickTracking);
        }

        /**
         * The tag name comes from the caller rather than being fixed, so one type can parse
         * differently named tracking elements; IconClicks passes "IconClickTracking".
         */
        Builder(@NonNull XmlPullParser parser, @NonNull String tagName) throws XmlPullParserException, IOException {
            super(parser, tagName);
        }

        @Nullable
        protected ClickTracking createClickTracking(@NonNull String uri, @Nullable String id) {
            return new ClickTracking(uri, id);
        }

        /**
         * This is reached only after TrackingBase.Builder.build has found a non-null URI.
         */
        @Override
        @Nullable
        protected TrackingBase create(@NonNull String uri, @Nullable String id) {
            return createClickTracking(uri, id);
        }
    }
}
