package com.belbelix.sdk.mediation;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

/**
 * The view may be null, as the parameter allows. StandaloneVisibilityChecker reports null as not
 * visible.
 */
public interface VisibilityChecker {

    /**
     * Return true or false whether a view is visible based on the provided
     * visibility rules.
     *
     * @param view the view to check for visibility
     * @param visibilityOptions the rules to check the view's visibility with
     * @return true or false whether the provided view is visible
     */
    boolean isVisible(
            @Nullable View view,
            @NonNull VisibilityOptions visibilityOptions);
}
