/*
 * Holds a CustomClick URI with an optional id. It is parsed by the shared TrackingBase.Builder
 * under the fixed element name "CustomClick", and this class supplies only the factory used by
 * build.
 */
package com.belbelix.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class CustomClick extends TrackingBase {

    private CustomClick(@NonNull String uri, @Nullable String id) {
        super(uri, id);
    }

    @NonNull
    CustomClick.Builder toBuilder() {
        return new CustomClick.Builder(this);
    }

    /**
     * This extends the raw TrackingBase.Builder, so build returns TrackingBase and callers such as
     * CustomClickList cast the result.
     */
    static class Builder extends TrackingBase.Builder {

        Builder(@NonNull CustomClick customClick) {
            super(customClick);
        }

        Builder(@NonNull XmlPullParser parser) throws XmlPullParserException, IOException {
            super(parser, "CustomClick");
        }

        @Nullable
        protected CustomClick createCustomClick(@NonNull String uri, @Nullable String id) {
            return new CustomClick(uri, id);
        }

        /**
         * Called from TrackingBase.Builder.build only once a non-null URI exists.
         */
        @Override
        @Nullable
        protected TrackingBase create(@NonNull String uri, @Nullable String id) {
            return createCustomClick(uri, id);
        }
    }
}
