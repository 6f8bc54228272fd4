/*
 * Holds a VAST static resource, a url plus the kind of content it points to, and renders it as
 * embeddable HTML. StaticResourceBuilder takes the url from the element's text and the kind from
 * its creativeType attribute, or copies an existing resource. Its build() refuses a missing url or
 * an unrecognized type. ResourceType supplies the markup template that getHtml fills in.
 */
package com.belbelix.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class StaticResource {

    @NonNull
    final String url;

    @NonNull
    final ResourceType type;

    @VisibleForTesting
    StaticResource(@NonNull String url, @NonNull ResourceType type) {
        this.url = url;
        this.type = type;
    }

    @NonNull
    String getHtml() {
        return type.render(url);
    }

    @NonNull
    StaticResourceBuilder toBuilder() {
        return new StaticResourceBuilder(this);
    }

    enum ResourceType {
        JAVASCRIPT("<script src=\"%s\"></script>"),
        /**
         * The %% pairs make String.format emit literal percent signs, so only the single %s is
         * replaced by the url.
         */
        IMAGE("<html><body style=\"margin:0;padding:0\"><img src=\"%s\" width=\"100%%\" style=\"max-width:100%%;max-height:100%%;\"/></body></html>");

        @NonNull
        private final String template;

        ResourceType(@NonNull String template) {
            this.template = template;
        }

        @NonNull
        String render(@NonNull String url) {
            // The url is inserted exactly as given, with no escaping.
            return String.format(template, url);
        }

        static class ResourceTypeResolver {

            private static final Collection<String> imageTypes = Arrays.asList(
                    "image/jpeg",
                    "image/png",
                    "image/bmp",
                    "image/gif");

            @Nullable
            final String mimeType;

            ResourceTypeResolver(@Nullable String mimeType) {
                this.mimeType = mimeType;
            }

            /**
             * Matching is exact and case-sensitive: "image/png" maps to IMAGE and
             * "application/x-javascript" to JAVASCRIPT. "IMAGE/PNG", any other type, null or an
             * empty string give null.
             */
            ResourceType resolve() {
                if (!TextUtils.isEmpty(mimeType)) {
                    if ("application/x-javascript".equals(mimeType)) {
                        return JAVASCRIPT;
                    }

                    if (imageTypes.contains(mimeType)) {
                        return IMAGE;
                    }
                }
                return null;
            }
        }
    }


    static class StaticResourceBuilder {

        @Nullable
        private final ResourceType type;

        @Nullable
        private final String url;

        /**
         * Constructor used for "copy" builder.
         */
        StaticResourceBuilder(@NonNull StaticResource r) {
            this.type = r.type;
            this.url = r.url;
        }

        /**
         * Constructor used when parsed from xml.
         */
        StaticResourceBuilder(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, null, "StaticResource");

            String mimeType = parser.getAttributeValue(null, "creativeType");
            // An unrecognized creativeType leaves type null, which makes build() return null.
            this.type = new ResourceType.ResourceTypeResolver(mimeType).resolve();
            this.url = VastXmlUtils.readText(parser);

            parser.require(XmlPullParser.END_TAG, null, "StaticResource");
        }

        @Nullable
        StaticResource build() {
            // An empty url or an unknown type yields null, so every built StaticResource has both.
            if (TextUtils.isEmpty(url) || type == null) {
                return null;
            }

            return new StaticResource(url, type);
        }
    }
}
