/*
 * Supplies a fixed pixel amount to the inherited predicate-driven padding.
 */
package com.zalnomex.common.recycler;

import com.zalnomex.common.utils.UIUtils;

import rx.functions.Func2;

public class BottomPaddingDecoration extends AbsBottomPaddingDecoration {
    private final int bottomPadding;

    public BottomPaddingDecoration(Func2<Integer, Integer, Boolean> isNeedToApply, int bottomPadding) {
        super(isNeedToApply);
        this.bottomPadding = bottomPadding;
    }

    /**
     * Pads only the items that UIUtils.isLastRow reports as being in the last row for the given
     * span count.
     */
    public static BottomPaddingDecoration defaultDecoration(int spanCount, int bottomPadding) {
        return new BottomPaddingDecoration((itemsCount, itemPosition) -> UIUtils.isLastRow(itemsCount, itemPosition, spanCount), bottomPadding);
    }

    @Override
    protected int getBottomPadding() {
        return bottomPadding;
    }
}
