/*
 * Serializable Gson wrapper for the JSON "entitlements" array. It also has a setter, so the array
 * can be replaced after parsing.
 */
package com.gartabex.network.responses;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class StickersEntitlement implements Serializable {

    @SerializedName("entitlements")
    private StickerEntitlement[] stickerEntitlements;

    public StickerEntitlement[] getStickerEntitlements() {
        return stickerEntitlements;
    }

    public void setStickerEntitlements(StickerEntitlement[] stickerEntitlements) {
        this.stickerEntitlements = stickerEntitlements;
    }
}
