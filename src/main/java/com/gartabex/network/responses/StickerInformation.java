/*
 * Serializable Gson model of a sticker pack's metadata, mapping snake_case JSON keys to camelCase
 * fields through SerializedName. Most getters return fields as parsed. getStickerUrls instead
 * joins each stored entry with sticker_url_prefix on every call, and never exposes the raw array.
 */
package com.gartabex.network.responses;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class StickerInformation implements Serializable {

    @SerializedName("brand_id")
    private String brandId;

    @SerializedName("brand_name")
    private String brandName;

    @SerializedName("pack_id")
    private String packId;

    /**
     * Stays Integer.MAX_VALUE when the JSON lacks "promo_slot", because the initializer runs
     * before Gson fills the keys that are present.
     */
    @SerializedName("promo_slot")
    private int promoSlot = Integer.MAX_VALUE;

    @SerializedName("sticker_urls")
    private String[] stickerUrls;

    @SerializedName("store_image")
    private String storeImage;

    /**
     * The JSON "tray_image" value is exposed under the name tabImage.
     */
    @SerializedName("tray_image")
    private String tabImage;

    @SerializedName("sticker_url_prefix")
    private String urlPrefix;

    @SerializedName("sticker_url_preview")
    private String urlPreview;

    @SerializedName("vendor")
    private String vendor;

    public String getBrandId() {
        return brandId;
    }

    public String getBrandName() {
        return brandName;
    }

    public String getPackId() {
        return packId;
    }

    /**
     * Autoboxes the primitive, so the result is never null.
     */
    public Integer getPromoSlot() {
        return promoSlot;
    }

    /**
     * Builds a fresh list on each call. For example, prefix "p/" with entries ["a.png","b.png"]
     * gives ["p/a.png","p/b.png"].
     */
    public ArrayList<String> getStickerUrls() {
        ArrayList<String> stickerUrlsWithPrefix = new ArrayList<String>();
        // A null array, a null prefix or an empty prefix yields an empty list rather than null.
        if (stickerUrls != null && getUrlPrefix() != null && getUrlPrefix().length() > 0) {
            for (String stickerUrl : stickerUrls) {
                stickerUrlsWithPrefix.add(getUrlPrefix().concat(stickerUrl));
            }
        }
        return stickerUrlsWithPrefix;
    }

    public String getStoreImage() {
        return storeImage;
    }

    public String getTabImage() {
        return tabImage;
    }

    public String getUrlPrefix() {
        return urlPrefix;
    }

    public String getUrlPreview() {
        return urlPreview;
    }

    public String getVendor() {
        return vendor;
    }


}
