package com.belbelix.sdk.nativead.recyclerview;

import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;

/**
 * A change to an item in a recyclerview.
 */
abstract class ItemChange {
    /**
     * Apply a change to the given adapter.
     * This method always runs on the UI thread.
     */
    @UiThread
    abstract void applyTo(@NonNull RecyclerView.Adapter adapter);

    static class ItemRemove extends ItemChange {
        final int position;

        ItemRemove(int position) {
            this.position = position;
        }

        @UiThread
        @Override
        void applyTo(@NonNull RecyclerView.Adapter adapter) {
            // The position is a stream position in the adapter passed in.
            adapter.notifyItemRemoved(position);
        }
    }

    static class ItemInsert extends ItemChange {
        final int position;

        ItemInsert(int position) {
            this.position = position;
        }

        @UiThread
        @Override
        void applyTo(@NonNull RecyclerView.Adapter adapter) {
            // An insert at position 0 (or lower) triggers a full refresh instead of an item
            // insert.
            if (position > 0) {
                adapter.notifyItemInserted(position);
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }

}
