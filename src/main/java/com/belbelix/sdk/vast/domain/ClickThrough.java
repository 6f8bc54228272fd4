/*
 * Holds a ClickThrough URI with an optional id. Parsing of the element text and id attribute is
 * done by the shared TrackingBase.Builder, and this class only supplies the factory that build
 * calls.
 */
package com.belbelix.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class ClickThrough extends TrackingBase {

    static final String TAG = "ClickThrough";

    private ClickThrough(@NonNull String uri, @Nullable String id) {
        super(uri, id);
    }

    @NonNull
    ClickThrough.Builder toBuilder() {
        return new ClickThrough.Builder(this);
    }

    /**
     * This extends the raw TrackingBase.Builder, so build returns TrackingBase and callers must
     * cast the result to ClickThrough.
     */
    static class Builder extends TrackingBase.Builder {

        Builder(@NonNull ClickThrough clickThrough) {
            super(clickThrough);
        }

        Builder(@NonNull XmlPullParser parser) throws XmlPullParserException, IOException {
            super(parser, TAG);
        }

        @Nullable
        protected ClickThrough createClickThrough(@NonNull String uri, @Nullable String id) {
            return new ClickThrough(uri, id);
        }

        /**
         * TrackingBase.Builder.build calls this only after a non-null URI was read.
         */
        @Override
        @Nullable
        protected TrackingBase create(@NonNull String uri, @Nullable String id) {
            return createClickThrough(uri, id);
        }
    }
}
