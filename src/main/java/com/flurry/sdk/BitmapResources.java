/*
 * Builds placeholder bitmaps: each getter creates a new ARGB_8888 bitmap, sized in dp and
 * converted to pixels, and fills it with one colour.
 */
package com.flurry.sdk;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * The editor's images: plain placeholders, one solid shape each.
 */
public final class BitmapResources {
	private BitmapResources() {
	}

	private static Bitmap solid(int width, int height, int color) {
		// At a density of 2.0 the 60 by 20 dp logo becomes 120 by 40 pixels.
		Bitmap bitmap = Bitmap.createBitmap(ViewUtils.dpToPx(width), ViewUtils.dpToPx(height), Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}

	public static Bitmap getLogoBitmap() {
		return solid(60, 20, Color.WHITE);
	}

	public static Bitmap getAddBitmap() {
		return solid(16, 16, Color.GRAY);
	}

	public static Bitmap getBackBitmap() {
		return solid(16, 16, Color.WHITE);
	}
}
