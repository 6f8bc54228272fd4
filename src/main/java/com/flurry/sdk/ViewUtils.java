package com.flurry.sdk;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Screen metrics for the views the SDK builds in code.
 */
public final class ViewUtils {
	private ViewUtils() {
	}

	public static DisplayMetrics getDisplayMetrics() {
		return Resources.getSystem().getDisplayMetrics();
	}

	public static int dpToPx(int dp) {
		return Math.round(dp * getDisplayMetrics().density);
	}
}
