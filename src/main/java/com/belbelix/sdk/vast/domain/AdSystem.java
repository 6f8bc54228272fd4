/*
 * Models a VAST AdSystem element, which holds the server name as element text and an optional
 * version attribute. Its Builder is filled either from a parser sitting on the AdSystem start tag
 * or from an existing instance through toBuilder, and build returns the immutable value, or null
 * when no text was read.
 */
package com.belbelix.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class AdSystem {

    static final String TAG = "AdSystem";

    @NonNull
    final String value;
    @Nullable
    final String version;

    private AdSystem(@NonNull String value, @Nullable String version) {
        this.value = value;
        this.version = version;
    }

    @NonNull
    Builder toBuilder() {
        return new Builder(this);
    }

    static class Builder {

        @Nullable
        private final String value;
        @Nullable
        private final String version;

        private Builder(@NonNull AdSystem adSys) {
            this.version = adSys.version;
            this.value = adSys.value;
        }

        Builder(@NonNull XmlPullParser parser) throws XmlPullParserException, IOException {
            // The version attribute must be read here, while the parser still sits on the start
            // tag, because readText moves it on. The closing require checks that readText stopped
            // on the matching end tag.
            parser.require(XmlPullParser.START_TAG, null, TAG);
            this.version = parser.getAttributeValue(null, "version");
            this.value = VastXmlUtils.readText(parser);
            parser.require(XmlPullParser.END_TAG, null, TAG);
        }

        @Nullable
        AdSystem build() {
            // Missing text makes the whole element absent, and VastAd.Builder.build then rejects
            // the ad.
            return (value == null) ? null : new AdSystem(value, version);
        }
    }
}
