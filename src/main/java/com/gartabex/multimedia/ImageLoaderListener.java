package com.gartabex.multimedia;

import android.graphics.Bitmap;

import com.gartabex.data.impl.ImageUpload;

/**
 * Told how an image load went. The onGet and onUpload callbacks carry the object the image was
 * meant for; a listener that only follows the load itself leaves them as they are.
 */
public interface ImageLoaderListener {

    void onLoadStarted();

    void onLoadProgress(int progress);

    void onLoadComplete(Bitmap bitmap);

    void onLoadFailed();

    void onLoadCancelled();

    default void onGetAvatarSuccess(Bitmap bitmap, Object receiver) {
    }

    default void onGetAvatarFailed(int errorCode, Object receiver) {
    }

    default void onGetImageSuccess(Bitmap bitmap, Object receiver) {
    }

    default void onGetImageFailed(int errorCode, Object receiver) {
    }

    default void onUploadImageSuccess(ImageUpload imageUpload, Object receiver) {
    }

    default void onUploadImageFailed(int errorCode, Object receiver) {
    }
}
