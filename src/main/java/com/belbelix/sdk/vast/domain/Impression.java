/*
 * Holds an Impression URI with an optional id. It is parsed by the shared TrackingBase.Builder
 * under the "Impression" tag, which VastAd.Builder.parseElement matches, and this class supplies
 * only the factory used by build.
 */
package com.belbelix.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class Impression extends TrackingBase {

    static final String TAG = "Impression";

    private Impression(@NonNull String uri, @Nullable String id) {
        super(uri, id);
    }

    @NonNull
    Impression.Builder toBuilder() {
        return new Impression.Builder(this);
    }

    static class Builder extends TrackingBase.Builder {

        /**
         * Private, so only toBuilder can copy an existing Impression; ImpressionList uses
         * toBuilder when re-creating lists.
         */
        private Builder(@NonNull Impression impression) {
            super(impression);
        }

        public Builder(@NonNull XmlPullParser parser) throws XmlPullParserException, IOException {
            super(parser, TAG);
        }

        @Nullable
        protected Impression createImpression(@NonNull String uri, @Nullable String id) {
            return new Impression(uri, id);
        }

        /**
         * TrackingBase.Builder.build calls this once a non-null URI was read.
         */
        @Override
        @Nullable
        protected TrackingBase create(@NonNull String uri, @Nullable String id) {
            return createImpression(uri, id);
        }
    }
}
