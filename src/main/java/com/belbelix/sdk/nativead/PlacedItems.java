/*
 * Describes items placed among a wrapped adapter's items for PlacedInterleavedAdapter: the count
 * and the position test split each position of the combined list into a placed or original item,
 * and the placed methods supply that item's data, id, type and view.
 */
package com.belbelix.sdk.nativead;

import android.database.DataSetObserver;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

/**
 * Items placed among the items of a wrapped adapter, seen by {@link PlacedInterleavedAdapter}.
 */
public interface PlacedItems {

    int getAdjustedCount();

    int getOriginalPosition(int position);

    @Nullable
    Object getPlacedItem(int position);

    long getPlacedItemId(int position);

    int getPlacedItemViewType(int position);

    @Nullable
    View getPlacedView(int position, @Nullable View convertView, @Nullable ViewGroup parent);

    int getPlacedViewTypeCount();

    boolean isPlacedPosition(int position);

    boolean isViewInstantiated(@Nullable View view);

    void onBindView(@NonNull View view, int position);

    void registerPlacedDataSetObserver(@NonNull DataSetObserver observer);

    void setOriginalCount(int originalCount);
}
