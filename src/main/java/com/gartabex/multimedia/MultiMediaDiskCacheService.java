package com.gartabex.multimedia;

import com.gartabex.data.Emojitone;
import com.gartabex.npi.Destroyable;

import java.io.File;

/**
 * The <code>MultiMediaDiskCacheService</code> Interface provides access to the
 * pictures that have been saved to the external storage space for a given App.
 */
public interface MultiMediaDiskCacheService extends Destroyable {

    /**
     * Returns a File rather than a path string, unlike getLocalPath.
     */
    File findEmojitoneAudioFile(Emojitone emojitone);

    /**
     * Retrieves the directory holding the stickers.
     */
    File getStickerDirectory();

    /**
     * This will get the local path for the file described by the provided file name.
     * @param fileURL The url of the file to get the local path for.
     * @return The local path for the file described by the provided file name.
     */
    String getLocalPath(String fileURL);

    /**
     * Removes a file from the local disk cache.
     * @param fileURL The url of the file to remove from local disk cache.
     */
    void removeLocalPath(String fileURL);

    /**
     * This will remove the folder that stores the exported sticker packs from local storage.
     */
    void removeStickerPackDirectory();

    /**
     * Saves a multimedia gif file that was downloaded from a message.
     * @param filePath Local path to the image that was downloaded on disk.
     * @param gifImageUrl The url of the image that will be saved in cache. This will override an old cached file if present.
     */
    void saveGif(String filePath, String gifImageUrl);

    /**
     * Argument order is (url, local path), the reverse of saveGif(filePath, gifImageUrl). Both are
     * Strings, so swapping them still compiles.
     */
    void savePicture(String bitmapUrl, String pictureBitmapPath);
}
