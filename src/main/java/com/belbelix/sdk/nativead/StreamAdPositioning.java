package com.belbelix.sdk.nativead;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class that describes how native ads should be positioned on a list-based UI component.
 */
public class StreamAdPositioning implements StreamAdPositionTranslator {
    /**
     * Denotes a failure on searching for an ad.
     */
    public static final int NOT_FOUND = -1;
    @NonNull
    @VisibleForTesting
    final int[] positions;
    @VisibleForTesting
    final int period;

    @VisibleForTesting
    StreamAdPositioning(@NonNull Set<Integer> positions, int period) {
        // Positions are inserted in sorted order because set iteration order is unspecified and
        // the searches below need an ascending array. Duplicates are skipped. For example, {7, 2,
        // 5} becomes [2, 5, 7].
        final List<Integer> list = new ArrayList<>();
        for (int i : positions) {
            final int binarySearch = Collections.binarySearch(list, i);
            if (binarySearch < 0) {
                list.add(~binarySearch, i);
            }
        }
        int[] primitiveArray = new int[list.size()];
        for (int i = 0; i < list.size(); ++i) {
            primitiveArray[i] = list.get(i);
        }
        this.positions = primitiveArray;
        this.period = period;
    }

    /**
     * Determines whether the supplied position should show an ad.
     *
     * @param position of the item in the potentially ad-adjusted list (i.e. the position the item would be if ads were present in the list)
     * @return true if the item is an ad
     */
    @Override
    public boolean isAdPosition(int position) {
        // Reject invalid arrays or positions
        if (positions.length == 0 || position < positions[0]) {
            // An empty array never yields an ad, and nothing before the first position is an ad.
            return false;
        }
        // Quick search
        if (Arrays.binarySearch(positions, position) >= 0) {
            return true;
        }
        // Search periodically
        if (position < positions[positions.length - 1]) {
            // Between the first and last listed positions, only the listed ones are ads.
            return false;
        }
        // Avoid division by zero
        if (period <= 0) {
            return false;
        }
        // With positions [2, 5] and period 4, ads fall at 2, 5, 9, 13 and so on. Position 7 is not
        // one.
        return (position - positions[positions.length - 1]) % period == 0;
    }

    /**
     * Find the next ad position. The range is exclusive (i.e. {@code (after, before)}). Zero denotes the first element.
     * Negative or zero values denote an invalid range, which will always result on failure.
     *
     * @param afterPosition  start position of the search (exclusive)
     * @param beforePosition end position of the search (exclusive)
     * @return the position on success, {@value #NOT_FOUND} on failure
     */
    @Override
    public int nextAdPosition(int afterPosition, int beforePosition) {
        // Equal bounds are accepted but find nothing. The scan is linear in the width of the
        // range.
        if (beforePosition <= 0 || afterPosition > beforePosition) {
            return NOT_FOUND;
        }
        for (int i = afterPosition + 1; i < beforePosition; i++) {
            if (isAdPosition(i)) {
                return i;
            }
        }
        return NOT_FOUND;
    }

    /**
     * Builder class for {@link StreamAdPositioning}.
     */
    public static class JsonBuilder {
        @Nullable
        private Set<Integer> startPositions;
        @Nullable
        private Integer period;

        /**
         * Default constructor for {@link StreamAdPositioning.JsonBuilder}.
         *
         * @param jsonBody the json from handshake containing the positioning logic
         */
        public JsonBuilder(@NonNull JSONObject jsonBody) {
            JSONArray jsonArray = jsonBody.optJSONArray("startPositions");
            if (jsonArray != null && jsonArray.length() > 0) {
                startPositions = new HashSet<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Non-integer and negative entries are dropped. If all entries are dropped,
                    // the set stays empty rather than null, and the result never places an ad.
                    final int position = jsonArray.optInt(i, -1);
                    if (position >= 0) {
                        startPositions.add(position);
                    }
                }
            }
            // -1 counts as absent. Other negative periods are kept here and clamped to 0 in build.
            if (jsonBody.optInt("period", -1) != -1) {
                period = jsonBody.optInt("period");
            }
        }

        /**
         * Returns a new instance of the {@link StreamAdPositioning}, using the information from handshake.
         *
         * @return returns the positioning based on the information from handshake.
         */
        @Nullable
        public StreamAdPositioning build() {
            // This returns null only when the handshake supplied neither key.
            if (startPositions == null && period == null) {
                return null;
            }
            if (startPositions == null) {
                // With only a period, ads repeat from position 0. For example, period 3 gives 0,
                // 3, 6 and so on.
                startPositions = new HashSet<>(Collections.singletonList(0));
            }
            if (period == null || period < 0) {
                // A period of 0 disables repetition after the last start position.
                period = 0;
            }
            return new StreamAdPositioning(startPositions, period);
        }
    }
}
