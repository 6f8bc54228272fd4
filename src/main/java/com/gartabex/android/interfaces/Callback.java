package com.gartabex.android.interfaces;

import com.gartabex.data.impl.ImageUpload;

/**
 * Told how loading an image ends. Image loaders implement the forms with a result; the network
 * layer calls the plain forms once the image is already in its view, and the disk cache calls
 * execute instead of setting the image itself.
 */
public interface Callback {

    void onSuccess(ImageUpload result);

    void onFailure(Throwable t);

    default void onSuccess() {
    }

    default void onFailure() {
        onFailure(null);
    }

    default void execute() {
    }
}
