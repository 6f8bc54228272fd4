/*
 * Returns, as a read-only set, the ads from allAds that appear nowhere among placedAds' values.
 * SparseArrayCompat.indexOfValue compares by reference, so an equal but distinct instance still
 * counts as unplaced.
 */
package com.belbelix.sdk.nativead.recyclerview;

import android.support.annotation.NonNull;
import android.support.v4.util.SparseArrayCompat;

import com.belbelix.sdk.nativead.NativeAdImpl;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

final class UnplacedAdsFilter {

    @NonNull
    static Set<NativeAdImpl> filterUnplaced(@NonNull Set<NativeAdImpl> allAds,
                                            @NonNull SparseArrayCompat<NativeAdImpl> placedAds) {
        final Set<NativeAdImpl> nativeAds = new HashSet<>();

        for (NativeAdImpl ad : allAds) {
            if (placedAds.indexOfValue(ad) == -1) {
                nativeAds.add(ad);
            }
        }

        return Collections.unmodifiableSet(nativeAds);
    }
}
