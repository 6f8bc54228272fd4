package com.belbelix.sdk.vast.widget.tracking;

import android.support.annotation.Nullable;
import android.view.View;

/**
 * Decides whether a view counts as visible on screen.
 */
public interface VisibilityChecker {

    boolean isVisible(@Nullable View view);
}
