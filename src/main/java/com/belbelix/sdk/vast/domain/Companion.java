package com.belbelix.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.belbelix.sdk.vast.domain.StaticResource.StaticResourceBuilder;
import com.belbelix.sdk.vast.domain.TrackingEventsGroup.TrackingEventsBuilder;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import static com.belbelix.sdk.vast.domain.VastXmlUtils.readIntAttribute;
import static com.belbelix.sdk.vast.domain.VastXmlUtils.readTextTag;
import static com.belbelix.sdk.vast.domain.VastXmlUtils.skipElement;

/**
 * <p>
 * A companion ad parsed from the "Companion" element of a VAST response.
 * </p>
 * <p>
 * Its creative comes from a Static Resource, an IFrame Resource or an HTML Resource.
 * </p>
 */
public class Companion {

    /**
     * Picker interface used for picking a {@link Companion} out of multiple companions.
     */
    public interface Picker {

        /**
         * Picks and returns a {@link Companion} out of a collection of them.
         *
         * @param companions The collection of companions
         * @return The picked companion or null
         */
        @Nullable
        Companion pick(@NonNull Collection<Companion> companions);
    }

    /**
     * Instances come from CompanionBuilder.build, which ensures width and height are above zero
     * and that a resource exists.
     */
    @Nullable final String id;
    final int width;
    final int height;

    @Nullable final Integer assetWidth;
    @Nullable final Integer assetHeight;

    @Nullable final Integer expandedWidth;
    @Nullable final Integer expandedHeight;

    // information about the API framework necessary to support the creative's behavior.
    @Nullable final String apiFramework;

    // provides publisher with identifying details for the specific banner impression.
    @Nullable final String adSlotId;


    @NonNull final HtmlResource resource;

    // text displayed in place of a companion ad if a user's browser or device
    // doesn't support the companion ad.
    @Nullable final String altText;

    // URL to open as destination page when user clicks on the creative.
    @Nullable final String clickThrough;

    @NonNull final List<ClickTracking> clickTrackings;

    @NonNull final List<Tracking> trackingEvents;

    /**
     * The lists are stored as given, without copying.
     */
    @VisibleForTesting
    Companion(@Nullable final String id,
              final int width,
              final int height,
              @Nullable final Integer assetWidth,
              @Nullable final Integer assetHeight,
              @Nullable final Integer expandedWidth,
              @Nullable final Integer expandedHeight,
              @Nullable final String apiFramework,
              @Nullable final String adSlotId,
              @NonNull final HtmlResource resource,
              @Nullable final String altText,
              @Nullable final String clickThrough,
              @NonNull final List<ClickTracking> clickTrackings,
              @NonNull final List<Tracking> trackingEvents) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.assetWidth = assetWidth;
        this.assetHeight = assetHeight;
        this.expandedWidth = expandedWidth;
        this.expandedHeight = expandedHeight;
        this.apiFramework = apiFramework;
        this.adSlotId = adSlotId;
        this.resource = resource;
        this.altText = altText;
        this.clickThrough = clickThrough;
        this.clickTrackings = clickTrackings;
        this.trackingEvents = trackingEvents;
    }

    /**
     * Returns a builder seeded with this companion's values, so a modified copy can be built.
     */
    @NonNull
    CompanionBuilder builder() {
        return new CompanionBuilder(this);
    }


    /**
     * Retrieves the URL of this {@link Companion} resource.
     *
     * @return The resource URL
     */
    @NonNull
    String getResourceUrl() {
        return resource.html;
    }

    /**
     * Width and height are kept as Integer here, and build() rejects null or non-positive values.
     */
    static class CompanionBuilder {

        @Nullable private final String id;
        @Nullable private final Integer width;
        @Nullable private final Integer height;

        @Nullable private final Integer assetWidth;
        @Nullable private final Integer assetHeight;

        @Nullable private final Integer expandedWidth;
        @Nullable private final Integer expandedHeight;

        @Nullable private final String apiFramework;

        @Nullable private final String adSlotId;

        @Nullable private HtmlResource.HtmlResourceBuilder resource;

        @Nullable private String altText;
        @Nullable private String clickThrough;

        @Nullable private ClickTrackingList.Builder clickTrackings;

        @Nullable private TrackingEventsBuilder trackingEvents;

        /**
         * Constructor used for default building.
         *
         * @param companion A fully constructed {@link Companion}
         */
        CompanionBuilder(@NonNull final Companion companion) {
            this.id = companion.id;
            this.width = companion.width;
            this.height = companion.height;
            this.assetWidth = companion.assetWidth;
            this.assetHeight = companion.assetHeight;
            this.expandedWidth = companion.expandedWidth;
            this.expandedHeight = companion.expandedHeight;
            this.apiFramework = companion.apiFramework;
            this.adSlotId = companion.adSlotId;
            this.resource = companion.resource.toBuilder();
            this.altText = companion.altText;
            this.clickThrough = companion.clickThrough;
            this.clickTrackings = new ClickTrackingList.Builder(companion.clickTrackings);
            this.trackingEvents = new TrackingEventsBuilder(companion.trackingEvents);
        }

        /**
         * Constructor used for building from xml parser.
         *
         * @param xmlParser XML pull parser used for parsing
         */
        CompanionBuilder(@NonNull final XmlPullParser xmlParser) throws XmlPullParserException, IOException {
            // The parser must sit on the Companion start tag, or require throws. The loop stops at
            // the first end tag it meets. Each child handler must therefore consume its whole
            // element, or a nested end tag would end the loop early.
            xmlParser.require(XmlPullParser.START_TAG, null, "Companion");
            this.id = xmlParser.getAttributeValue(null, "id");
            this.width = readIntAttribute(xmlParser, "width");
            this.height = readIntAttribute(xmlParser, "height");
            this.assetWidth = readIntAttribute(xmlParser, "assetWidth");
            this.assetHeight = readIntAttribute(xmlParser, "assetHeight");
            this.expandedWidth = readIntAttribute(xmlParser, "expandedWidth");
            this.expandedHeight = readIntAttribute(xmlParser, "expandedHeight");
            this.apiFramework = xmlParser.getAttributeValue(null, "apiFramework");
            this.adSlotId = xmlParser.getAttributeValue(null, "adSlotID");

            while (xmlParser.next() != XmlPullParser.END_TAG) {
                if (xmlParser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String name = xmlParser.getName();
                if ("StaticResource".equalsIgnoreCase(name)) {
                    // All three resource kinds feed one shared HtmlResourceBuilder. A companion
                    // that lists several resource elements collects them in that single builder.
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
                } else if ("AltText".equalsIgnoreCase(name)) {
                    this.altText = readTextTag(xmlParser, name);
                } else if ("CompanionClickThrough".equalsIgnoreCase(name)) {
                    this.clickThrough = readTextTag(xmlParser, name);
                } else if ("CompanionClickTracking".equalsIgnoreCase(name)) {
                    // Click trackings accumulate across repeated CompanionClickTracking elements.
                    // A second TrackingEvents element, by contrast, replaces the earlier builder.
                    if (clickTrackings == null) {
                        clickTrackings = new ClickTrackingList.Builder(Collections.<ClickTracking>emptyList());
                    }
                    this.clickTrackings.add(new ClickTracking.Builder(xmlParser, name));
                } else if ("TrackingEvents".equalsIgnoreCase(name)) {
                    this.trackingEvents = new TrackingEventsBuilder(xmlParser);
                } else {
                    // read everything and ignore
                    skipElement(xmlParser);
                }
            }
        }

        /**
         * Builds a new {@link Companion} based on this builder configuration. Can return null if
         * fields are invalid.
         *
         * @return A new {@link Companion} or null
         */
        @Nullable
        Companion build() {
            // A missing or non-positive size drops the whole companion. For example, width 300
            // with height 0 yields null.
            if (width == null || width <= 0 ||
                    height == null || height <= 0) {
                return null;
            }

            // A companion is also dropped when it has no resource element, or when its resource
            // builder returns null.
            final HtmlResource resource = (this.resource == null) ? null : this.resource.build();
            if (resource == null) {
                return null;
            }

            // Absent tracking elements become empty lists, so a built Companion never holds null
            // lists.
            if (clickTrackings == null) {
                clickTrackings = new ClickTrackingList.Builder(Collections.<ClickTracking>emptyList());
            }

            if (trackingEvents == null) {
                trackingEvents = new TrackingEventsBuilder();
            }

            return new Companion(id, width, height, assetWidth, assetHeight, expandedWidth,
                    expandedHeight, apiFramework, adSlotId, resource, altText, clickThrough,
                    clickTrackings.build(), trackingEvents.build());
        }
    }
}
