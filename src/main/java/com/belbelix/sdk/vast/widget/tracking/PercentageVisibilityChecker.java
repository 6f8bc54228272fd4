/*
 * Decides visibility by comparing the on-screen part of a view with its whole area against a
 * minimum percentage.
 */
package com.belbelix.sdk.vast.widget.tracking;

import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.view.View;

public class PercentageVisibilityChecker implements VisibilityChecker {

    /**
     * Shared by all instances and overwritten on every check.
     */
    private static final Rect visibleRect = new Rect();

    private final int minPercent;

    PercentageVisibilityChecker(final int minPercent) {
        this.minPercent = minPercent;
    }

    @Override
    public boolean isVisible(@Nullable final View view) {
        if ((view == null) || (view.getVisibility() != View.VISIBLE) || (view.getParent() == null)) {
            return false;
        }

        // Long arithmetic keeps the products from overflowing int. Example: a 200x100 view showing
        // 100x100 with minPercent 50 gives 10000*100 = 1,000,000 against 20000*50 = 1,000,000, so
        // it passes.
        final long viewArea = view.getHeight() * (long) view.getWidth();
        if ((viewArea > 0) && view.getGlobalVisibleRect(visibleRect)) {
            final long visibleArea = visibleRect.height() * (long) visibleRect.width();
            return visibleArea * 100 >= viewArea * minPercent;
        }

        return false;
    }
}
