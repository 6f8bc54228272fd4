package com.belbelix.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.belbelix.sdk.vast.util.UrlStreams;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Representation of VAST xml
 */
public class Vast {

    /**
     * How many wrappers deep process follows nested documents.
     */
    static final int WRAPPER_LIMIT = 5;

    /**
     * XML versioning
     */
    @NonNull
    final String version;

    /**
     * Error section that holds list of error tracking
     */
    @Nullable
    final ErrorTracker error;

    /**
     * List of ads
     */
    @NonNull
    final List<Ad> ads;

    /**
     * The list is wrapped read-only, so later changes must go through VastParser. A list still
     * held by the caller can still change underneath it.
     */
    private Vast(@NonNull String version,
                 @Nullable final ErrorTracker error,
                 @NonNull final List<Ad> ads) {
        this.version = version;
        this.error = error;
        this.ads = Collections.unmodifiableList(ads);
    }

    @NonNull
    VastParser toBuilder() {
        return new VastParser(this);
    }

    /**
     * Returns null when the root VAST tag has no version attribute. XML parser errors are rethrown
     * as VastParseException. The stream is closed on every path, and a failure while closing is
     * ignored.
     */
    @Nullable
    public static Vast load(@NonNull final String url) throws IOException {
        InputStream stream = null;

        try {
            stream = UrlStreams.openStream(url);
            return new VastParser(stream).build();
        } catch (XmlPullParserException exception) {
            throw new VastParseException(exception);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Parses the XML, then replaces wrapper ads with their nested ads until none are left. Throws
     * when the result cannot be built or has no ads. In the no-ads case, the root error tracker is
     * first sent code 303.
     */
    @NonNull
    public static Vast process(@NonNull final InputStream inputStream)
            throws VastProcessException, VastParseException, IOException {
        Vast vast = null;

        try {
            vast = new VastParser(inputStream).build();
        } catch (XmlPullParserException e) {
            throw new VastParseException(e);
        }

        Vast resolvedVast = vast;
        int wrapperDepth = 0;

        // Each round replaces the whole ad list with the nested ads of every ad. The version and
        // error tracker of the parsed document carry through to the result. Wrappers still left
        // after WRAPPER_LIMIT rounds are sent error 302 and the document is given up.
        while (resolvedVast != null && resolvedVast.hasWrappers()) {
            if (wrapperDepth++ == WRAPPER_LIMIT) {
                for (Ad ad : resolvedVast.ads) {
                    if (ad instanceof WrapperAd && ((WrapperAd) ad).error != null) {
                        ((WrapperAd) ad).error.track(302);
                    }
                }
                throw new VastProcessException("Cannot process VAST xml. Wrapper limit exceeded");
            }
            resolvedVast = resolvedVast.resolveWrappers();
        }

        if (resolvedVast == null) {
            throw new VastProcessException("Cannot process VAST xml. Some of mandatory components are missing");
        }

        if (resolvedVast.ads.isEmpty()) {

            if (resolvedVast.error != null) {
                // error 303
                resolvedVast.error.track(303);
            }

            throw new VastProcessException("Cannot process VAST xml. Some of mandatory components are missing");
        }

        return resolvedVast;
    }

    /**
     * Encodes the string as UTF-8 before handing it to process(InputStream). Despite the
     * annotation, that call never returns null.
     */
    @Nullable
    public static Vast process(@NonNull final String xml)
            throws VastProcessException, VastParseException, IOException {
        ByteArrayInputStream stream = null;

        try {
            stream = new ByteArrayInputStream(xml.getBytes(Charset.forName("UTF-8")));
            return process(stream);

        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * An empty ad list has no wrappers.
     */
    boolean hasWrappers() {
        if (!ads.isEmpty()) {
            for (Ad ad : ads) {
                if (ad.isWrapper()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns null when the rebuilt Vast has no version. Ads whose builders return null are
     * dropped.
     */
    @Nullable
    Vast resolveWrappers() {
        final List<Ad> inlineAds = new ArrayList<>(ads.size());

        if (!ads.isEmpty()) {
            for (Ad ad : ads) {
                inlineAds.addAll(ad.getNestedAds());
            }
        }

        return toBuilder().setAds(inlineAds).build();
    }

    /**
     * Select companion using custom picker logic
     *
     * @param picker custom picker of companion
     * @return selected via {@link Companion.Picker} companion ad otherwise null
     */
    @Nullable
    public Companion pickCompanion(@Nullable final Companion.Picker picker) {
        // Ads for which needsUnwrap() is true contribute nothing. Companions keep the order of
        // their ads.
        final List<Companion> companions = new ArrayList<>(ads.size());

        // lets gather all companions
        // as they might be allocated in different ads
        for (Ad ad : ads) {
            if (!ad.needsUnwrap()) {
                //noinspection unchecked
                companions.addAll(ad.getCompanions());
            }
        }

        // A picker may receive an empty list. Without a picker, the first companion in ad order is
        // used, or null if there is none.
        if (picker != null) {
            // let user pick companion
            return picker.pick(companions);
        } else if (!companions.isEmpty()) {
            // just select the first one
            return companions.get(0);
        }

        return null;
    }

    /**
     * Select media file using custom picker logic
     *
     * @param picker custom picker of media file
     * @return selected via {@link MediaFiles.Picker} media file ad otherwise null
     */
    @Nullable
    public MediaFile pickMediaFile(@Nullable final MediaFiles.Picker picker) {
        // Same gathering and selection rules as pickCompanion. Without a picker, the first media
        // file wins.
        final List<MediaFile> mediaFiles = new ArrayList<>(ads.size());

        // lets gather all media files
        // as they might be allocated in different ads
        for (Ad ad : ads) {
            if (!ad.needsUnwrap()) {
                mediaFiles.addAll(ad.getMediaFiles());
            }
        }

        if (picker != null) {
            // let user pick media file
            return picker.pickMediaFile(mediaFiles);
        } else if (!mediaFiles.isEmpty()) {
            // just select the first one
            return mediaFiles.get(0);
        }

        return null;
    }

    public static class VastParser {

        @Nullable
        private String version;
        @Nullable
        private ErrorTracker.Builder error;
        @Nullable
        private List<Ad.AdEntry> ads;

        /**
         * setAds replaces whatever ad entries are copied here, as resolveWrappers does.
         */
        private VastParser(@NonNull final Vast vast) {
            version = vast.version;
            error = vast.error == null
                    ? null
                    : vast.error.toBuilder();

            ads = new ArrayList<>(vast.ads.size());
            for (Ad ad : vast.ads) {
                ads.add(new Ad.AdEntry(ad));
            }
        }

        public VastParser(@NonNull final InputStream inputStream) throws XmlPullParserException, IOException {
            this(VastXmlUtils.createParser(inputStream));
        }

        /**
         * The parser must sit on the VAST start tag. The loop stops at the next end tag, so each
         * Error or Ad handler, and skipElement, has to consume its whole element. Tag names match
         * case-insensitively.
         */
        public VastParser(@NonNull final XmlPullParser parser) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, null, "VAST");

            version = parser.getAttributeValue(null, "version");

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    final String tagName = parser.getName();

                    if ("Error".equalsIgnoreCase(tagName)) {
                        // A later Error tag replaces an earlier one; only the last is kept.
                        error = new ErrorTracker.Builder(parser);
                    } else if ("Ad".equalsIgnoreCase(tagName)) {
                        // The ad list stays null when the document has no Ad tags. build() treats
                        // that as an empty list.
                        if (ads == null) {
                            ads = new ArrayList<>();
                        }
                        ads.add(new Ad.AdEntry(parser));
                    } else {
                        // skip all unknown tags
                        VastXmlUtils.skipElement(parser);
                    }
                }
            }
        }

        /**
         * Each ad is turned back into a builder entry, so the next build() rebuilds every ad.
         * Passing null clears the ads.
         */
        @NonNull
        public VastParser setAds(@Nullable final List<Ad> ads) {
            if (ads == null) {
                this.ads = null;
            } else {
                this.ads = new ArrayList<>(ads.size());
                for (Ad ad : ads) {
                    this.ads.add(new Ad.AdEntry(ad));
                }
            }

            return this;
        }

        /**
         * Returns null only when the version is missing. Ads that fail to build are dropped, so
         * the result may have no ads.
         */
        @Nullable
        public Vast build() {

            // Version is not optional
            if (version == null) {
                return null;
            }

            final List<Ad> ads = new ArrayList<>(this.ads == null ? 0 : this.ads.size());

            if (this.ads != null && !this.ads.isEmpty()) {
                for (Ad.AdEntry adEntry : this.ads) {
                    final Ad ad = adEntry.build();
                    if (ad != null) {
                        ads.add(ad);
                    }
                }
            }

            return new Vast(version, error == null ? null : error.build(), ads);
        }
    }
}
