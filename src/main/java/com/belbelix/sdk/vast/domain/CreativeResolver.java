/*
 * Turns parsed VAST creatives into immutable InLineCreative objects and links them to their
 * InLine. The nested Creatives holder keeps one InLineCreative.Builder per creative. It fills them
 * either by reading a Creatives XML element or by copying built creatives. addWrappers then merges
 * creatives from a parent Wrapper into those builders, and getCreatives builds them.
 * resolveCreatives works on creatives that are already built: it rebuilds each Linear with the
 * InLine as its companion source and each CompanionAds with the InLine attached.
 */
package com.belbelix.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

abstract class CreativeResolver {

    @NonNull
    static List<InLineCreative> resolveCreatives(@NonNull List<InLineCreative> creatives, @NonNull InLine inLine) {
        List<InLineCreative> result = new ArrayList<>(creatives.size());
        for (InLineCreative creative : creatives) {
            InLineCreative creativeToAdd = null;
            if (creative instanceof Linear) {
                creativeToAdd = (InLineCreative) ((Linear) creative).toBuilder()
                        .setCompanionAds(inLine)
                        .build();
            } else if (creative instanceof CompanionAds) {
                creativeToAdd = (InLineCreative) ((CompanionAds) creative).toBuilder()
                        .setInLine(inLine)
                        .build();
            }
            if (creativeToAdd != null) {
                result.add(creativeToAdd);
            }
        }

        return result;
    }

    static class Creatives {

        @Nullable
        private List<InLineCreative.Builder> creatives;

        /**
         * Constructor used for "copy" builder.
         */
        Creatives(@NonNull List<InLineCreative> creatives) {
            this.creatives = new ArrayList<>(creatives.size());
            for (InLineCreative creative : creatives) {
                this.creatives.add(new InLineCreative.Builder(creative));
            }
        }

        /**
         * Constructor used when parsed from xml.
         */
        Creatives(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, null, "Creatives");
            // The loop stops at the first END_TAG it meets, so each child handler must leave the
            // parser on its own child's END_TAG; only then is the END_TAG seen here the closing
            // Creatives tag.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String elementName = parser.getName();
                // The element name is matched case-insensitively, and any other child element is
                // skipped together with its contents.
                if ("Creative".equalsIgnoreCase(elementName)) {
                    if (creatives == null) {
                        creatives = new ArrayList<>();
                    }
                    creatives.add(new InLineCreative.Builder(parser));
                } else {
                    VastXmlUtils.skipElement(parser);
                }
            }
        }

        /**
         * Adds the creatives of a parent "Wrapper" vast to the creatives parsed here.
         *
         * @param wrapperCreatives the list of Creatives from the parent "Wrapper" vast.
         * @return this Creatives. For fluent-builder purpose.
         */
        @NonNull
        Creatives addWrappers(@NonNull List<Creative> wrapperCreatives) {
            // An empty wrapper list leaves the builders untouched: nothing is appended and no list
            // is created.
            if (wrapperCreatives.isEmpty()) {
                return this;
            }

            // pass the wrapper creatives to every parsed creative
            if (creatives != null && !creatives.isEmpty()) {
                for (InLineCreative.Builder creative: creatives) {
                    // Every parsed creative builder receives the complete wrapper list, companions
                    // included.
                    creative.addAll(wrapperCreatives);
                }
            }

            // then attach any companion creative from wrapper
            List<CompanionAds> wrapperCompanions = new ArrayList<>(wrapperCreatives.size());
            for (Creative wrapperCreative : wrapperCreatives) {
                if (wrapperCreative instanceof CompanionAds) {
                    wrapperCompanions.add((CompanionAds) wrapperCreative);
                }
            }
            // Wrapper companions are also appended as creatives of their own, after the parsed
            // ones. With two parsed creatives and one wrapper CompanionAds, the holder ends with
            // three builders.
            if (!wrapperCompanions.isEmpty()) {
                if (creatives == null) {
                    creatives = new ArrayList<>();
                }
                for (CompanionAds companionCreative : wrapperCompanions) {
                    creatives.add(new InLineCreative.Builder(companionCreative));
                }
            }

            return this;
        }

        @Nullable
        List<InLineCreative> getCreatives() {
            if (creatives == null || creatives.isEmpty()) {
                return null;
            }

            List<InLineCreative> result = new ArrayList<>(creatives.size());
            for (InLineCreative.Builder editor : creatives) {
                // A builder that cannot build yields null and is dropped. When every builder drops
                // out, the method returns null rather than an empty list.
                InLineCreative c = editor.build();
                if (c != null) {
                    result.add(c);
                }
            }
            return result.isEmpty() ? null : result;
        }
    }
}
