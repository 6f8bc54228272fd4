/*
 * Purchase request body that Gson writes with snake_case keys. The exception is platform, which
 * has no annotation and keeps its field name.
 */
package com.gartabex.network.requests;

import com.google.gson.annotations.SerializedName;

/**
 * Purchase request body
 * Allows the make a purchase call.
 *
 */
public class Purchase {
    private String platform;

    @SerializedName("user_id")
    private String userId;

    @SerializedName("product_id")
    private String productId;

    @SerializedName("order_id")
    private String orderId;

    @SerializedName("billing_version")
    private String billingVersion;

    @SerializedName("is_sandbox")
    private boolean isSandBox;

    @SerializedName("receipt_data")
    private String receiptData;

    @SerializedName("receipt_signature")
    private String receiptSignature;

    /**
     * Five-argument form leaves productId unset, so with Gson's default settings product_id is
     * left out of the JSON.
     */
    public Purchase(String platform, String userId, String receiptData, String receiptSignature,
                    String orderId) {

        this.platform = platform;
        this.userId = userId;
        this.receiptData = receiptData;
        this.receiptSignature = receiptSignature;
        this.orderId = orderId;

    }

    /**
     * Same as above plus productId; the two trailing Strings go productId then orderId, so
     * swapping them still compiles.
     */
    public Purchase(String platform, String userId, String receiptData, String receiptSignature,
                    String productId, String orderId) {

        this.platform = platform;
        this.userId = userId;
        this.receiptData = receiptData;
        this.receiptSignature = receiptSignature;
        this.productId = productId;
        this.orderId = orderId;
    }

}
