/*
 * Common base for tracking-style elements that carry a URI as element text and an optional id
 * attribute. The Builder reads these from a parser on a start tag whose name the subclass passes,
 * or copies them from an instance. build hands non-null URIs to the subclass create method.
 */
package com.belbelix.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

abstract class TrackingBase {

    @NonNull
    final String uri;

    @Nullable
    final String id;

    protected TrackingBase(@NonNull String uri, @Nullable String id) {
        this.uri = uri;
        this.id = id;
    }

    /**
     * The type parameters are declared, but the subclasses shown here extend the raw type, so
     * their build returns TrackingBase.
     */
    abstract static class Builder<T extends Builder<T, R>, R extends TrackingBase> {

        @Nullable
        private final String uri;
        @Nullable
        private final String id;

        Builder(@NonNull TrackingBase TrackingBase) {
            this.uri = TrackingBase.uri;
            this.id = TrackingBase.id;
        }

        Builder(@NonNull XmlPullParser parser, @NonNull String tagName) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, null, tagName);
            // The id is read before readText because attributes are available only at the start
            // tag. The final require checks that readText ended on the matching end tag.
            this.id = parser.getAttributeValue(null, "id");
            this.uri = VastXmlUtils.readText(parser);
            parser.require(XmlPullParser.END_TAG, null, tagName);
        }

        @Nullable
        R build() {
            // An element with no text yields null, and create is not called.
            return (uri == null) ? null : create(uri, id);
        }

        @Nullable
        protected abstract R create(@NonNull String uri, @Nullable String id);
    }

}
