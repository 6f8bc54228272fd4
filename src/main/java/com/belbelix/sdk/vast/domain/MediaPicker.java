/*
 * Chooses, among files with a supported video MIME type, the one whose pixel area is nearest the
 * screen area. pickMediaFile sorts the list by distance from the device area, which is measured
 * once at construction. It then returns the first file whose type matches the regex, or null.
 */
package com.belbelix.sdk.vast.domain;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import static java.lang.Math.abs;

/**
 * Default class used to pick a {@link MediaFile} out of multiple ones.
 */
@Keep
public class MediaPicker implements MediaFiles.Picker {

    /**
     * matches needs the whole type to fit. "video/" is case-sensitive, and (?i) makes the subtype
     * case-insensitive, so "video/x-matroska" and "video/MP4" match but "video/mp4; codecs=avc1"
     * does not.
     */
    @NonNull
    private static final String SUPPORTED_VIDEO_TYPE_REGEX = "video/.*(?i)(mp4|3gpp|mp2t|webm|matroska)";

    private final int deviceArea;

    public MediaPicker(@NonNull Context context) {
        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        this.deviceArea = displayMetrics.widthPixels * displayMetrics.heightPixels;
    }

    @Nullable
    @Override
    public MediaFile pickMediaFile(@NonNull List<MediaFile> mediaFiles) {
        // Sorts the caller's list in place. The sort is stable, so files at equal distance keep
        // their given order.
        Collections.sort(mediaFiles, new AreaComparator());

        for (MediaFile mediaFile : mediaFiles) {
            if (mediaFile.mimeType.matches(SUPPORTED_VIDEO_TYPE_REGEX)) {
                return mediaFile;
            }
        }
        return null;
    }

    private class AreaComparator implements Comparator<MediaFile> {

        int compareByArea(@NonNull final MediaFile mediaFile1,
                          @NonNull final MediaFile mediaFile2) {

            final int area1 = mediaFile1.width * mediaFile1.height;
            final int area2 = mediaFile2.width * mediaFile2.height;

            final int areaDifference1 = abs(area1 - deviceArea);
            final int areaDifference2 = abs(area2 - deviceArea);

            // Example on a 1920x1080 screen (area 2073600): 1280x720 is 1152000 away and 3840x2160
            // is 6220800 away, so 1280x720 sorts first.
            if (areaDifference1 < areaDifference2) {
                return -1;
            } else if (areaDifference1 > areaDifference2) {
                return 1;
            }

            return 0;
        }

        @Override
        public int compare(@NonNull MediaFile mediaFile1, @NonNull MediaFile mediaFile2) {
            return compareByArea(mediaFile1, mediaFile2);
        }
    }
}
