package com.flurry.sdk;

import android.webkit.URLUtil;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * Loads images from the network into views; a key that is no network URL leaves the view as it is.
 */
public final class ImageLoader {
	private static ImageLoader instance;

	private ImageLoader() {
	}

	public static synchronized ImageLoader getInstance() {
		if (instance == null) {
			instance = new ImageLoader();
		}
		return instance;
	}

	public void load(String key, ImageView view) {
		if (URLUtil.isNetworkUrl(key)) {
			Picasso.with(view.getContext()).load(key).into(view);
		}
	}
}
