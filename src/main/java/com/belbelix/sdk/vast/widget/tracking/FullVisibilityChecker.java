package com.belbelix.sdk.vast.widget.tracking;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.view.View;

import com.belbelix.sdk.vast.widget.ViewAlpha;

/**
 * {@link VisibilityChecker} implementation which ensures the view is fully visible:
 * no transparency and no GONE status for itself and whole hierarchy.
 */
public class FullVisibilityChecker extends PercentageVisibilityChecker {

    public FullVisibilityChecker(final int minPercent) {
        super(minPercent);
    }

    @VisibleForTesting
    static boolean isFullyVisible(@NonNull final View view) {
        // Walks from the view up through every View ancestor and stops at the first parent that is
        // not a View. Any level with alpha 0 or a visibility other than VISIBLE fails the check.
        // Partial alpha such as 0.5 passes.
        Object viewParent = view;
        while (viewParent instanceof View) {
            final View parentView = (View) viewParent;
            if ((ViewAlpha.getAlpha(parentView) <= 0f) || (parentView.getVisibility() != View.VISIBLE)) {
                return false;
            }
            viewParent = parentView.getParent();
        }

        return true;
    }

    @Override
    public boolean isVisible(@Nullable final View view) {
        // First check if view is not null and belongs visible window
        // Then check if view is fulfills percentage visibility
        // And finally if view has no transparency and no gone status
        // On the end we check only parent, not the whole hierarchy:
        // if parent is not visible at least by its percentage, then view is not visible as well
        return ((view != null) && (view.getWindowVisibility() == View.VISIBLE)
                && super.isVisible(view) && isFullyVisible(view)
                && (view.getParent() instanceof View)
                && (super.isVisible((View) view.getParent())));
    }
}
