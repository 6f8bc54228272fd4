/*
 * Shared pull-parser helpers for the VAST builders: creating a parser on a stream, reading a text
 * element, skipping a whole subtree, and reading integer, boolean and duration attributes. The
 * element helpers expect the parser on a start tag and leave it on the matching end tag. That is
 * what lets each builder's loop continue with parser.next().
 */
package com.belbelix.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

final class VastXmlUtils {

    @Nullable
    /* package */ static String readTextTag(
            @NonNull final XmlPullParser parser,
            @NonNull final String tagName
    ) throws XmlPullParserException, IOException {
        // require fails unless the parser is on this start tag and, after the text, on the
        // matching end tag.
        parser.require(XmlPullParser.START_TAG, null, tagName);
        String result = readText(parser);
        parser.require(XmlPullParser.END_TAG, null, tagName);
        return result;
    }

    @NonNull
    /* package */ static XmlPullParser createParser(@NonNull final InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        // With namespace processing off, tag names are matched as written, prefix included.
        parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);
        // A null encoding lets the parser detect the encoding from the stream.
        parser.setInput(in, null);
        // Moves to the root start tag, so callers can begin with require on it.
        parser.nextTag();
        return parser;
    }

    /* package */ static void skipElement(@NonNull final XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // Counts open tags starting from the current one; for <a><b/></a> the depth goes 1, 2, 1,
        // 0 and the loop stops on </a>.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    @Nullable
    /* package */ static Integer readIntAttribute(
            @NonNull final XmlPullParser parser,
            @NonNull final String attr
    ) {
        try {
            // A missing or non-numeric attribute makes parseInt throw, and null is returned
            // instead.
            return Integer.parseInt(parser.getAttributeValue(null, attr));
        } catch (Exception cause) {
            return null;
        }
    }

    @Nullable
    /* package */ static String readText(@NonNull final XmlPullParser parser) throws XmlPullParserException, IOException {
        String result = null;
        // An element with no text yields null and leaves the parser on the event after the start
        // tag; with text, the trimmed text is returned and nextTag moves on to the end tag.
        if (parser.next() == XmlPullParser.TEXT) {
            String text = parser.getText();
            result = text == null ? null : text.trim();
            parser.nextTag();
        }
        return result;
    }

    @Nullable
    /* package */ static Boolean readBooleanAttribute(
            @NonNull final XmlPullParser parser,
            @NonNull final String attrName
    ) {
        try {
            // Anything other than a case-insensitive "true", including a missing attribute, gives
            // false rather than null.
            return Boolean.parseBoolean(parser.getAttributeValue(null, attrName));
        } catch (Exception ignored) {
            return null;
        }
    }

    @Nullable
    /* package */ static Integer readDurationAttribute(
            @NonNull final XmlPullParser parser,
            @NonNull final String attrName
    ) {
        String duration = parser.getAttributeValue(null, attrName);
        if (duration != null) {
            // Expects hours, minutes and seconds separated by colons, with an optional fraction on
            // the seconds; for example 00:01:30.5 gives 0 + 60000 + 30500 = 90500 ms, and any
            // other number of parts gives null.
            String[] split = duration.split(":");
            if (split.length == 3) {
                return (Integer.parseInt(split[0]) * 60 * 60 * 1000)
                        + (Integer.parseInt(split[1]) * 60 * 1000)
                        + ((int) (Float.parseFloat(split[2]) * 1000));
            }
        }
        return null;
    }
}
