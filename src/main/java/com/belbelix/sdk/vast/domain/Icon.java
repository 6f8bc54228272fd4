package com.belbelix.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.belbelix.sdk.vast.domain.StaticResource.StaticResourceBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import static com.belbelix.sdk.vast.domain.VastXmlUtils.readDurationAttribute;
import static com.belbelix.sdk.vast.domain.VastXmlUtils.readIntAttribute;
import static com.belbelix.sdk.vast.domain.VastXmlUtils.readTextTag;
import static com.belbelix.sdk.vast.domain.VastXmlUtils.skipElement;

/**
 * Represents the "Icon" element of a VAST xml response.
 */
public class Icon {

    /**
     * Picker interface used for picking an {@link Icon} out of multiple icons.
     */
    public interface Picker {

        /**
         * Picks and returns an {@link Icon} out of a collection of them.
         *
         * @param icons The collection of icons
         * @return The picked icon or null
         */
        @Nullable
        Icon pick(@NonNull Collection<Icon> icons);
    }

    /**
     * Instances come from IconBuilder.build, so width and height are positive and a resource
     * exists.
     */
    final int width;
    final int height;

    /**
     * Read by readDurationAttribute and may be null when the attribute is absent.
     */
    @Nullable final Integer offset;
    @Nullable final Integer duration;

    @NonNull final HtmlResource resource;

    @Nullable final IconClicks clicks;

    @NonNull final List<String> viewTrackings;

    @VisibleForTesting
    Icon(final int width,
         final int height,
         @Nullable final Integer offset,
         @Nullable final Integer duration,
         @NonNull final HtmlResource resource,
         @Nullable final IconClicks clicks,
         @NonNull final List<String> viewTrackings) {
        this.width = width;
        this.height = height;
        this.offset = offset;
        this.duration = duration;
        this.resource = resource;
        this.clicks = clicks;
        // The wrapper blocks changes through this field but still reflects later changes to the
        // list passed in.
        this.viewTrackings = Collections.unmodifiableList(viewTrackings);
    }

    /**
     * Converts this icon into a builder ready for building.
     *
     * @return A new {@link IconBuilder} instance that holds the data of this icon
     */
    @NonNull
    IconBuilder builder() {
        return new IconBuilder(this);
    }


    /**
     * Retrieves the URL of this {@link Icon} resource.
     *
     * @return The resource URL
     */
    @NonNull
    String getResourceUrl() {
        return resource.html;
    }

    /**
     * The copy constructor is private, so outside this class an IconBuilder is only created from
     * XML.
     */
    static class IconBuilder {

        @Nullable private final Integer width;
        @Nullable private final Integer height;

        @Nullable private final Integer offset;
        @Nullable private final Integer duration;

        @Nullable private HtmlResource.HtmlResourceBuilder resource;

        @Nullable private IconClicks.Builder clicks;

        @Nullable private List<String> viewTrackings;

        /**
         * Constructor used for default building.
         *
         * @param icon A fully constructed {@link Icon}
         */
        private IconBuilder(@NonNull final Icon icon) {
            this.width = icon.width;
            this.height = icon.height;
            this.offset = icon.offset;
            this.duration = icon.duration;
            this.resource = icon.resource.toBuilder();
            // Clicks are optional, so a null stays null instead of becoming an empty builder.
            this.clicks = icon.clicks == null ? null : icon.clicks.toBuilder();
            this.viewTrackings = new ArrayList<>(icon.viewTrackings);
        }

        IconBuilder(@NonNull final XmlPullParser xmlParser) throws XmlPullParserException, IOException {
            // The parser must sit on the Icon start tag. Every child branch must consume its whole
            // element, because the loop stops at the first end tag.
            xmlParser.require(XmlPullParser.START_TAG, null, "Icon");

            this.width = readIntAttribute(xmlParser, "width");
            this.height = readIntAttribute(xmlParser, "height");
            this.offset = readDurationAttribute(xmlParser, "offset");
            this.duration = readDurationAttribute(xmlParser, "duration");

            while (xmlParser.next() != XmlPullParser.END_TAG) {
                if (xmlParser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String name = xmlParser.getName();
                if ("StaticResource".equalsIgnoreCase(name)) {
                    if (resource == null) {
                        resource = new HtmlResource.HtmlResourceBuilder();
                    }
                    resource.setStaticResource(new StaticResourceBuilder(xmlParser));
                } else if ("IFrameResource".equalsIgnoreCase(name)) {
                    if (resource == null) {
                        resource = new HtmlResource.HtmlResourceBuilder();
                    }
                    resource.setContent(readTextTag(xmlParser, name));
                } else if ("HTMLResource".equalsIgnoreCase(name)) {
                    if (resource == null) {
                        resource = new HtmlResource.HtmlResourceBuilder();
                    }
                    resource.setUrl(readTextTag(xmlParser, name));
                } else if ("IconClicks".equalsIgnoreCase(name)) {
                    // A repeated IconClicks element replaces the earlier builder. IconViewTracking
                    // URLs, by contrast, accumulate in document order.
                    this.clicks = new IconClicks.Builder(xmlParser);
                } else if ("IconViewTracking".equalsIgnoreCase(name)) {
                    if (viewTrackings == null) {
                        viewTrackings = new ArrayList<>();
                    }
                    viewTrackings.add(readTextTag(xmlParser, name));
                } else {
                    // read everything and ignore
                    skipElement(xmlParser);
                }
            }
        }

        /**
         * Builds a new {@link Icon} based on this builder configuration. Can return null if
         * fields are invalid.
         *
         * @return A new {@link Icon} or null
         */
        @Nullable
        Icon build() {
            if (width == null || width <= 0 ||
                    height == null || height <= 0) {
                return null;
            }

            // Without any IconViewTracking element, the icon gets an empty list rather than null.
            if (viewTrackings == null) {
                viewTrackings = Collections.<String>emptyList();
            }

            // An icon with no resource element, or whose resource builder returns null, is
            // dropped.
            final HtmlResource resource = (this.resource == null) ? null : this.resource.build();
            if (resource == null) {
                return null;
            }

            return new Icon(width, height, offset, duration, resource,
                    (clicks == null) ? null : clicks.build(),
                    viewTrackings);
        }
    }
}
