/*
 * Serializable Gson model of one sticker entitlement: its id, code and asset, plus an enabled flag
 * that setEnabled can change after parsing. Identity rests on id and code alone, and equals and
 * hashCode use the same two fields so they stay consistent in hash-based collections.
 */
package com.gartabex.network.responses;

import com.google.gson.annotations.SerializedName;
import com.gartabex.util.Logger;

import java.io.Serializable;

public class StickerEntitlement implements Serializable {

    private String id;
    private String code;
    @SerializedName("assets")
    private StickerAsset stickerAsset;
    /**
     * The initializer runs through the implicit no-argument constructor, so the flag stays true
     * when the JSON has no "enabled" key.
     */
    private boolean enabled = true;

    public String getCode() {
        return code;
    }

    public String getId() {
        return id;
    }

    public StickerAsset getStickerAsset() {
        return stickerAsset;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean equals(Object o) {
        Logger.debug("StickersResponse", "equals");
        // Every equals call writes a debug line, as does every hashCode call.
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        StickerEntitlement entitlement =
                (StickerEntitlement) o;

        // The comparisons are null-safe, and two entitlements with equal id and code are equal
        // even when enabled or stickerAsset differ.
        if (code != null ? !code.equals(entitlement.code) : entitlement.code != null)
            return false;
        if (id != null ? !id.equals(entitlement.id) : entitlement.id != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        Logger.debug("StickersResponse", "hashCode");
        int result = id != null ? id.hashCode() : 0;
        // Uses the usual 31-multiplier combination, so with both fields null the result is 0.
        result = 31 * result + (code != null ? code.hashCode() : 0);
        return result;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
