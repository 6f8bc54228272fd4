/*
 * Represents a VAST Wrapper ad: the common VastAd fields plus the URI of another VAST document and
 * the creatives declared in the wrapper. needsUnwrap reports true. getNestedAds loads the
 * referenced document and returns each of its ads with this wrapper applied. It tracks an error
 * code through the available error tracker when loading or parsing fails, or when the document has
 * no ads. WrapperAdBuilder reads the Wrapper element, letting the VastAd builder handle shared
 * elements first. It builds nothing without a VASTAdTagURI.
 */
package com.belbelix.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.vast.util.VASTLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class WrapperAd extends VastAd {

    @NonNull
    final String vastAdTagUri;
    @NonNull
    final List<Creative> creatives;

    private WrapperAd(
            @Nullable final String adId,
            @Nullable final Integer adSequence,
            @NonNull final AdSystem adSystem,
            @Nullable final ErrorTracker errorTracker,
            @NonNull final List<Impression> impressions,
            @NonNull final String vastAdTagUri,
            @NonNull final List<Creative> creatives
    ) {
        super(adId, adSequence, adSystem, errorTracker, impressions);

        this.vastAdTagUri = vastAdTagUri;
        this.creatives = Collections.unmodifiableList(creatives);
    }

    @Override
    public boolean needsUnwrap() {
        return true;
    }

    @Override
    @NonNull
    public List<Ad> getNestedAds() {
        Vast nestedVast = null;
        try {
            // Fetches and parses the referenced document; the two failure kinds below are tracked
            // with different codes, and both lead to an empty result.
            nestedVast = Vast.load(vastAdTagUri);
        } catch (VastParseException cause) {
            VASTLog.e("Failed to parse VAST XML", cause);
            // Tracking needs an error tracker; without one the failure is only logged.
            if (error != null) {
                error.track(100);
            }
        } catch (IOException cause) {
            VASTLog.e("Failed to follow VAST redirect <" + vastAdTagUri + ">", cause);
            if (error != null) {
                error.track(301);
            }
        }

        if (nestedVast == null) {
            return Collections.emptyList();
        } else if (nestedVast.ads.isEmpty()) {
            if (nestedVast.error != null) {
                nestedVast.error.track(303);
                return Collections.emptyList();
            }
        }

        List<Ad> wrappedAds = new ArrayList<>(nestedVast.ads.size());
        if (!nestedVast.ads.isEmpty()) {
            for (Ad ad : nestedVast.ads) {
                // Each nested ad is rebuilt through Ad.AdEntry with this wrapper applied, so one
                // wrapper around two ads yields two wrapped ads.
                wrappedAds.add(new Ad.AdEntry(ad).applyWrapper(this).build());
            }
        }
        return wrappedAds;
    }

    @Override
    @NonNull
    public Collection<MediaFile> getMediaFiles() {
        // A wrapper holds no media files of its own here, and every call throws.
        throw new UnsupportedOperationException();
    }

    @NonNull
    @Override
    public List<Companion> getCompanions() {
        // As with media files, every call throws.
        throw new UnsupportedOperationException();
    }

    @NonNull
    public WrapperAdBuilder toBuilder() {
        return new WrapperAdBuilder(this);
    }

    static class WrapperAdBuilder extends VastAd.Builder<WrapperAdBuilder, VastAd> {

        @Nullable
        private String adTagUri;
        @Nullable
        private Creatives.CreativesBuilder creativesBuilder;

        /* package */ WrapperAdBuilder(@NonNull final WrapperAd wrapper) {
            super(wrapper);
            // The creatives are turned back into builders so that build recreates the list.
            creativesBuilder = new Creatives.CreativesBuilder(wrapper.creatives);
            adTagUri = wrapper.vastAdTagUri;
        }

        /* package */ WrapperAdBuilder(@NonNull final XmlPullParser parser) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, null, "Wrapper");
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                // Elements consumed by the inherited parseElement are not examined again here.
                if (parseElement(parser)) {
                    continue;
                }

                String name = parser.getName();
                if ("VASTAdTagURI".equalsIgnoreCase(name)) {
                    // readTextTag leaves the parser on the VASTAdTagURI end tag, so the loop goes
                    // on with the next sibling.
                    adTagUri = VastXmlUtils.readTextTag(parser, name);
                    if (adTagUri != null) {
                        adTagUri = adTagUri.trim();
                    }
                } else if ("Creatives".equalsIgnoreCase(name)) {
                    creativesBuilder = new Creatives.CreativesBuilder(parser);
                } else {
                    VastXmlUtils.skipElement(parser);
                }
            }
        }

        @NonNull
        @Override
        /* package */ WrapperAdBuilder self() {
            return this;
        }

        @Nullable
        @Override
        protected VastAd create(
                String adId,
                Integer adSequence,
                @NonNull AdSystem adSystem,
                @Nullable ErrorTracker errorTracker,
                @NonNull List<Impression> impressions
        ) {
            // The base builder supplies the shared ad fields, and the wrapper-specific ones come
            // from this builder.
            return buildWrapper(adId, adSequence, adSystem, errorTracker, impressions);
        }

        @Nullable
        protected WrapperAd buildWrapper(
                String adId,
                Integer adSequence,
                @NonNull AdSystem adSystem,
                @Nullable ErrorTracker errorTracker,
                @NonNull List<Impression> impressions
        ) {
            // Without an ad tag URI there is nothing to unwrap, so no ad is built.
            if (adTagUri == null) {
                return null;
            }
            // A wrapper with no Creatives element still builds, with an empty creatives list.
            if (creativesBuilder == null) {
                creativesBuilder = new Creatives.CreativesBuilder();
            }
            return new WrapperAd(
                    adId,
                    adSequence,
                    adSystem,
                    errorTracker,
                    impressions,
                    // Wrapper specific
                    adTagUri,
                    creativesBuilder.build());
        }
    }
}
