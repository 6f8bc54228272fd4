package com.gartabex.android.interfaces;

/**
 * Told how fetching an audio file ends: where it was saved, or why not.
 */
public interface AudioCallBack {

    void onSuccess(String url, String path);

    void onFailure(String error);

    /** Saved to path; the URL is not known here. */
    default void onSuccess(String path) {
        onSuccess(null, path);
    }

    default void onFailure() {
        onFailure(null);
    }
}
