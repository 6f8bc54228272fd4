/*
 * Answers ad-slot questions by delegating to a StreamAdPositioning fetched lazily from the
 * AdUnitStorage. Both methods retry the fetch while none is cached, and fall back to "no ad" when
 * storage still has none.
 */
package com.belbelix.sdk.nativead.recyclerview;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.base.AdUnitStorage;
import com.belbelix.sdk.nativead.StreamAdPositioning;

class AdPositionProvider {

    @NonNull
    private final AdUnitStorage storage;

    @Nullable
    private StreamAdPositioning streamPositioning;

    AdPositionProvider(@NonNull AdUnitStorage storage) {
        this.storage = storage;
    }

    /**
     * Returns -1 when no positioning is available yet, which also ends the placement loop in
     * StreamAdPositions.
     */
    int findNextAdPosition(int currentPosition, int totalCount) {
        int nextPos = -1;

        if (streamPositioning == null) {
            streamPositioning = storage.getStreamAdPositioning();
        }

        if (streamPositioning != null) {
            nextPos = streamPositioning.nextAdPosition(currentPosition, totalCount);
            if (nextPos == -1) {
                nextPos = -1;
            }
        }

        return nextPos;
    }

    boolean isAdPosition(int position) {
        if (streamPositioning == null) {
            streamPositioning = storage.getStreamAdPositioning();
        }

        return streamPositioning != null && streamPositioning.isAdPosition(position);
    }
}
