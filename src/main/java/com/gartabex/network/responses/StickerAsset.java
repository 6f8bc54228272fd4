/*
 * Serializable Gson model for a sticker asset: its type string plus the JSON "data" object
 * deserialized into StickerInformation.
 */
package com.gartabex.network.responses;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class StickerAsset implements Serializable {
    @SerializedName("data")
    private StickerInformation stickerInformation;
    private String type;

    public StickerInformation getStickerInformation() {
        return stickerInformation;
    }

    public String getType() {
        return type;
    }

}
