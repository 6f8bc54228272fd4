/*
 * Tightens the standalone visibility check. A view counts as visible only when its window is
 * visible, the inherited check passes, and the view and every View ancestor are VISIBLE with an
 * alpha above zero.
 */
package com.belbelix.sdk.mediation;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.view.View;

import com.belbelix.sdk.utils.ViewAlphaUtils;

public class HierarchyVisibilityChecker extends StandaloneVisibilityChecker {
    @VisibleForTesting
    static boolean isHierarchyVisible(@NonNull View rootView) {
        Object view = rootView;
        // The walk ends at the first parent that is not a View, such as the root of the hierarchy,
        // or at null.
        while (view instanceof View) {
            View v = (View) view;
            if (ViewAlphaUtils.getViewAlpha(v) <= 0 || v.getVisibility() != View.VISIBLE)
                return false;

            view = v.getParent();
        }
        return true;
    }

    @Override
    public boolean isVisible(@Nullable final View rootView, @NonNull final VisibilityOptions options) {
        return rootView != null &&
                rootView.getWindowVisibility() == View.VISIBLE &&
                super.isVisible(rootView, options) &&
                isHierarchyVisible(rootView);
    }
}
