package com.belbelix.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import static com.belbelix.sdk.vast.domain.VastXmlUtils.skipElement;

/**
 * Represents the media files element.
 */
public abstract class MediaFiles {

    /**
     * Picker interface used for picking a {@link MediaFile} out of multiple media files.
     */
    public interface Picker {

        /**
         * Picks and returns a {@link MediaFile} out of a list of them.
         *
         * @param mediaFiles The list of media files
         * @return The picked media file or null
         */
        @Nullable
        MediaFile pickMediaFile(@NonNull List<MediaFile> mediaFiles);
    }

    /**
     * Rebuilds the provided media files with the provided linear, dropping those that fail to build.
     *
     * @param mediaFiles    The media files to be filtered
     * @param linear        The linear to set on each media file
     * @return A list of filtered media files
     */
    @NonNull
    static List<MediaFile> filterMediaFiles(@NonNull List<MediaFile> mediaFiles,
                                            @NonNull Linear linear) {
        final List<MediaFile> filteredMediaFiles = new ArrayList<>(mediaFiles.size());
        for (final MediaFile mediaFile : mediaFiles) {
            // Each file is rebuilt with the shared linear, and files whose build returns null are
            // dropped. The result may be shorter than the input or empty, but is never null.
            MediaFile filteredMediaFile = mediaFile.toBuilder().setLinear(linear).build();
            if (filteredMediaFile != null) {
                filteredMediaFiles.add(filteredMediaFile);
            }
        }
        return filteredMediaFiles;
    }

    static class MediaFilesBuilder {

        /**
         * Stays null when the MediaFiles element has no MediaFile child. build() reports that case
         * as null.
         */
        @Nullable private List<MediaFile.MediaFileBuilder> mediaFiles;

        /**
         * Constructor used for default building.
         *
         * @param mediaFiles The media files
         */
        MediaFilesBuilder(@NonNull List<MediaFile> mediaFiles) {
            // Each file is turned back into its own builder, so build() reruns every file's
            // validation.
            this.mediaFiles = new ArrayList<>(mediaFiles.size());
            for (MediaFile mediaFile : mediaFiles) {
                this.mediaFiles.add(mediaFile.toBuilder());
            }
        }

        /**
         * Constructor used for building from xml parser.
         *
         * @param xmlParser XML pull parser used for parsing
         */
        MediaFilesBuilder(@NonNull XmlPullParser xmlParser) throws XmlPullParserException, IOException {
            // The parser must sit on the MediaFiles start tag. Non-MediaFile children are skipped
            // whole, so the loop ends only at the closing MediaFiles tag.
            xmlParser.require(XmlPullParser.START_TAG, null, "MediaFiles");

            while (xmlParser.next() != XmlPullParser.END_TAG) {
                if (xmlParser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                final String name = xmlParser.getName();
                if ("MediaFile".equalsIgnoreCase(name)) {
                    if (mediaFiles == null) {
                        mediaFiles = new ArrayList<>();
                    }
                    mediaFiles.add(new MediaFile.MediaFileBuilder(xmlParser));
                } else {
                    // read everything and ignore
                    skipElement(xmlParser);
                }
            }
        }

        /**
         * Builds a list of new media files based on this builder configuration. Returns null
         * if there are no media files or none of them is valid.
         *
         * @return A new list of media files or null
         */
        @Nullable
        List<MediaFile> build() {
            // Returns null instead of an empty list, both when there is no MediaFile child and
            // when every child fails to build. Callers must check for null.
            if (mediaFiles == null || mediaFiles.isEmpty()) {
                return null;
            }

            final List<MediaFile> resultingMediaFiles = new ArrayList<>(mediaFiles.size());
            for (MediaFile.MediaFileBuilder mediaFileBuilder : mediaFiles) {
                MediaFile mediaFile = mediaFileBuilder.build();
                if (mediaFile != null) {
                    resultingMediaFiles.add(mediaFile);
                }
            }

            return resultingMediaFiles.isEmpty() ? null : resultingMediaFiles;
        }
    }
}
