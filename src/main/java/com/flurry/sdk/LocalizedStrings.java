package com.flurry.sdk;

import android.widget.ImageView;

import com.gartabex.android.R;

/**
 * The post editor's texts, in the language of the app's resources.
 */
public final class LocalizedStrings {
	private LocalizedStrings() {
	}

	private static String get(int id) {
		return ContextHolder.getInstance().context.getString(id);
	}

	public static String getCancelText() {
		return get(R.string.flurry_post_cancel);
	}

	public static String getPostText() {
		return get(R.string.flurry_post_post);
	}

	public static String getImageTextHint() {
		return get(R.string.flurry_post_image_hint);
	}

	public static String getTextHint() {
		return get(R.string.flurry_post_text_hint);
	}

	public static String getTitle() {
		return get(R.string.flurry_post_location_title);
	}

	/**
	 * Loads an image into a view; posted to the main thread.
	 */
	public static final class ImageLoadTask implements Runnable {
		private final String url;
		private final ImageView view;

		public ImageLoadTask(String url, ImageView view) {
			this.url = url;
			this.view = view;
		}

		@Override
		public void run() {
			ImageLoader.getInstance().load(url, view);
		}
	}
}
