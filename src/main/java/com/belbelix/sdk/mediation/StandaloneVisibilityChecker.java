/*
 * Decides whether a view counts as visible by comparing the on-screen part of its area with a
 * percentage threshold, reusing one static Rect on every call.
 */
package com.belbelix.sdk.mediation;

import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

public class StandaloneVisibilityChecker implements VisibilityChecker {


    //a rect to re-use instead of creating new ones for visibility measurement
    private static final Rect VISIBLE_RECT = new Rect();

    @Override
    public boolean isVisible(@Nullable View view, @NonNull VisibilityOptions rules) {
        if (view == null || view.getVisibility() != View.VISIBLE || view.getParent() == null) {
            return false;
        }

        // Widening to long before multiplying keeps large dimensions from overflowing int, and a
        // zero-sized or unmeasured view is rejected.
        long totalArea = ((long) view.getHeight()) * view.getWidth();
        if (totalArea <= 0L) {
            return false;
        }

        if (!view.getGlobalVisibleRect(VISIBLE_RECT)) {
            return false;
        }

        long visibleArea = ((long) VISIBLE_RECT.height()) * VISIBLE_RECT.width();
        // Cross-multiplying avoids division: total 200x100 and visible 120x100 give 12000*100 >=
        // 20000*50, so a threshold of 50 passes.
        return (visibleArea) * 100 >= (totalArea) * rules.threshold;
    }
}
