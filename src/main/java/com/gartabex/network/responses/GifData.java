/*
 * Gson model holding the JSON "data" array as GifImage objects.
 */
package com.gartabex.network.responses;

import com.google.gson.annotations.SerializedName;

public class GifData {
    @SerializedName("data")
    private GifImage[] gifImages;

    public GifImage[] getGifImages() {
        return gifImages;
    }
}
