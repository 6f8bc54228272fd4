/*
 * Merges a wrapped adapter's rows with placed items from PlacedItems into one list: each position
 * is tested with isPlacedPosition and served either by the placed-item methods or by the wrapped
 * adapter at getOriginalPosition. The total count comes from getAdjustedCount, which relies on the
 * original count. This class calls setOriginalCount only from registerObservers, which seeds that
 * count and forwards change events from both sources to this adapter's own observers.
 */
package com.belbelix.sdk.nativead;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.VisibleForTesting;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.belbelix.sdk.logger.Logger;

/**
 * Based on {@link PlacedItems} implementation, this {@link BaseAdapter} delegates all {@link ListAdapter}
 * methods to a provided {@link BaseAdapter} and interleaves among them its own placed items.
 * <br><br>
 * Any subclass should provide data structure and 'view-loading' logic for the {@link PlacedItems}
 * ({@link #getPlacedItem(int)}, {@link #getPlacedItemId(int)}, {@link #getPlacedItemViewType(int)},
 * {@link #getPlacedView(int, View, ViewGroup)}.
 */
public abstract class PlacedInterleavedAdapter extends BaseAdapter implements PlacedItems {

    @NonNull
    private final Adapter wrappedAdapter;

    /**
     * One shared placeholder for every position whose view cannot be produced, created on first
     * need.
     */
    @Nullable
    private View emptyView;

    /**
     * @param originalAdapter the {@link BaseAdapter} to interleave to placed items
     */
    @UiThread
    public PlacedInterleavedAdapter(@NonNull BaseAdapter originalAdapter) {
        wrappedAdapter = originalAdapter;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    @UiThread
    public View getView(final int position, @Nullable View convertView, @NonNull final ViewGroup parent) {
        // A null from getPlacedView passes the position to the wrapped adapter; a view from either
        // source goes through onBindView, and when both are null the shared placeholder is
        // returned without binding.
        final boolean isConvertViewExist = isViewInstantiated(convertView);

        // an instantiated convert view goes to the placed items, any other one to the original adapter
        View view = getPlacedView(position, isConvertViewExist ? convertView : null, parent);
        if (view == null) {
            view = getOriginalView(position, isConvertViewExist ? null : convertView, parent);
        }
        if (view != null) {
            onBindView(view, position);
            return view;
        } else {
            return getEmptyView(parent.getContext());
        }
    }

    /**
     * Overrides must call through. Changes in the wrapped adapter refresh the original count, and
     * an invalidation sets it to 0; placed-item changes are re-announced so attached lists
     * refresh.
     */
    @CallSuper
    protected void registerObservers() {
        wrappedAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                setOriginalCount(wrappedAdapter.getCount());
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                setOriginalCount(0);
                notifyDataSetInvalidated();
            }
        });
        // Seeds the count now, since the observer only fires on later changes.
        setOriginalCount(wrappedAdapter.getCount());
        registerPlacedDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public boolean areAllItemsEnabled() {
        return wrappedAdapter instanceof ListAdapter && ((ListAdapter) wrappedAdapter).areAllItemsEnabled();
    }

    @Override
    public int getCount() {
        return getAdjustedCount();
    }

    @Override
    public Object getItem(final int position) {
        return isPlacedPosition(position) ? getPlacedItem(position) : wrappedAdapter.getItem(getOriginalPosition(position));
    }

    @Override
    public long getItemId(final int position) {
        return isPlacedPosition(position) ? getPlacedItemId(position) : wrappedAdapter.getItemId(getOriginalPosition(position));
    }

    /**
     * Placed types are numbered after the wrapped adapter's types. Example: with 3 wrapped types
     * and placed type 1, the result is 3 - 1 + 1 = 3, just past the wrapped range 0..2. This stays
     * below getViewTypeCount() only when placed types run from 1 to getPlacedViewTypeCount().
     */
    @Override
    public int getItemViewType(final int position) {
        return isPlacedPosition(position) ?
                wrappedAdapter.getViewTypeCount() - 1 + getPlacedItemViewType(position) :
                wrappedAdapter.getItemViewType(getOriginalPosition(position));
    }

    @Override
    public int getViewTypeCount() {
        return wrappedAdapter.getViewTypeCount() + getPlacedViewTypeCount();
    }

    @Override
    public boolean hasStableIds() {
        return wrappedAdapter.hasStableIds();
    }

    /**
     * Only the wrapped adapter is checked, so a list with placed items but no original rows still
     * counts as empty.
     */
    @Override
    public boolean isEmpty() {
        return wrappedAdapter.isEmpty();
    }

    @Override
    public boolean isEnabled(final int position) {
        // Placed items are always enabled, whatever the wrapped adapter reports.
        if (isPlacedPosition(position)) {
            return true;
        }

        if (wrappedAdapter instanceof ListAdapter) {
            return ((ListAdapter) wrappedAdapter).isEnabled(getOriginalPosition(position));
        } else {
            return false;
        }
    }

    @UiThread
    @VisibleForTesting
    @Nullable
    View getOriginalView(final int position, @Nullable final View convertView, @NonNull final ViewGroup parent) {
        // When the mapped index is at or past the wrapped adapter's current count, the stored
        // original count is behind the wrapped data; this returns null and getView shows the
        // placeholder.
        final int originalPosition = getOriginalPosition(position);
        final int adjustedCount = wrappedAdapter.getCount();

        if (originalPosition < adjustedCount) {
            return wrappedAdapter.getView(originalPosition, convertView, parent);
        } else {
            Logger.error("Adapter content has unsynchronized updates: unable to clarify original view to return for position = " + originalPosition +
                    ", with total adapter content size = " + adjustedCount);

            return null;
        }
    }

    @NonNull
    @UiThread
    @VisibleForTesting
    View getEmptyView(@NonNull final Context context) {
        if (emptyView == null) {
            emptyView = createEmptyView(context);
        }

        return emptyView;
    }

    @NonNull
    @VisibleForTesting
    static View createEmptyView(@NonNull final Context context) {
        final View view = new View(context);
        view.setBackgroundResource(android.R.color.transparent);
        return view;
    }

}
