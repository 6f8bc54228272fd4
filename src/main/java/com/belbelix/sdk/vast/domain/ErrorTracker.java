/*
 * Holds the URL of a VAST Error element and reports error codes to it. track builds the request
 * URL with VastUrlBuilder and opens it on a new thread, so the calling thread does not wait for
 * the request. The Builder takes the URL from the element text or copies it from an existing
 * tracker.
 */
package com.belbelix.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.vast.util.UrlStreams;
import com.belbelix.sdk.vast.util.VASTLog;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class ErrorTracker {

    static final String TAG = "Error";

    @NonNull
    final String url;

    ErrorTracker(@NonNull String url) {
        this.url = url;
    }

    @NonNull
    Builder toBuilder() {
        return new Builder(this);
    }

    /**
     * Each call starts its own thread. Nothing joins or waits for that thread, and no result is
     * passed back to the caller.
     */
    void track(final int errorCode) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream inputStream = null;
                // An IOException from opening the URL is logged at debug level and swallowed. The
                // stream, if one was opened, is closed in finally, and failures on close are
                // ignored.
                try {
                    inputStream = UrlStreams.openStream(VastUrlBuilder
                            .create(ErrorTracker.this.url)
                            .setErrorCode(errorCode)
                            .build());
                } catch (IOException e) {
                    VASTLog.d("Failed to hit tracking endpoint <" + ErrorTracker.this.url + ">");
                } finally {
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } catch (IOException ignored) {
                    }
                }
            }
        }).start();

    }

    static class Builder {

        @Nullable
        private final String url;

        private Builder(@NonNull ErrorTracker errorTracker) {
            this.url = errorTracker.url;
        }

        Builder(@NonNull XmlPullParser parse) throws XmlPullParserException, IOException {
            parse.require(XmlPullParser.START_TAG, null, TAG);
            // The element text is the URL; if readText gives null, build returns null and the
            // Error element is dropped.
            this.url = VastXmlUtils.readText(parse);
            parse.require(XmlPullParser.END_TAG, null, TAG);
        }

        @Nullable
        ErrorTracker build() {
            return (url == null) ? null : new ErrorTracker(url);
        }
    }
}
