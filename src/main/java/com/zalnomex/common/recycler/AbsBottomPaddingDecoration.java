/*
 * Sets a bottom inset on RecyclerView items picked by a predicate, leaving the pixel amount to
 * subclasses.
 */
package com.zalnomex.common.recycler;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import rx.functions.Func2;

public abstract class AbsBottomPaddingDecoration extends RecyclerView.ItemDecoration {
    private final Func2<Integer, Integer, Boolean> isNeedToApply;

    public AbsBottomPaddingDecoration(Func2<Integer, Integer, Boolean> isNeedToApply) {
        super();
        this.isNeedToApply = isNeedToApply;
    }

    /**
     *
     * @return Amount of pixels to apply as bottom padding
     */
    protected abstract int getBottomPadding();

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int itemCount = parent.getAdapter().getItemCount();
        int itemPosition = parent.getChildAdapterPosition(view);
        // The predicate receives the adapter's item count and the view's adapter position, which
        // can be RecyclerView.NO_POSITION for a view no longer bound.
        boolean needToApply = isNeedToApply.call(itemCount, itemPosition);

        // When the predicate says no, outRect is left as it was passed in.
        if (needToApply) {
            outRect.bottom = getBottomPadding();
        }
    }

}
