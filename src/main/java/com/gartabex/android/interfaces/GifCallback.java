package com.gartabex.android.interfaces;

import java.io.File;

/**
 * Told how fetching a GIF ends: the file it was saved to, or a failure.
 */
public interface GifCallback {

    void onSuccess(File file);

    void onFailure();

    default void onSuccess(String path) {
        onSuccess(new File(path));
    }
}
