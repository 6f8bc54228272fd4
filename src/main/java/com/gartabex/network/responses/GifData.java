package com.gartabex.network.responses;

import com.google.gson.annotations.SerializedName;

public class GifData {
    /**
     * Array read from the "data" key; it is null when the key is absent.
     */
    @SerializedName("data")
    private TrendingGifsResponse.GifImage[] gifImages;

    public TrendingGifsResponse.GifImage[] getGifImages() {
        return gifImages;
    }
}
