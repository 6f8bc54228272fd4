/*
 * Parses the purchase JSON once, in the constructor, and keeps the raw text and signature
 * unchanged for verification and for callers of the Order interface. The constructor throws
 * JSONException when the text is not a JSON object or lacks "productId" or "purchaseToken", so
 * every Purchase has both.
 */
package com.gartabex.android.store.billing;

import com.gartabex.billing.Order;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service reports it: its JSON data ("productId", "purchaseToken") and
 * the signature made over that data.
 */
public class Purchase implements Order {

    private final String itemType;
    private final String sku;
    private final String token;
    private final String originalJson;
    private final String signature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        final JSONObject json = new JSONObject(jsonPurchaseInfo);
        this.itemType = itemType;
        this.sku = json.getString("productId");
        this.token = json.getString("purchaseToken");
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
    }

    @Override
    public String getSku() {
        return sku;
    }

    /**
     * Package-private: IabHelper.consume passes the token to the service.
     */
    String getToken() {
        return token;
    }

    @Override
    public String getOriginalJson() {
        return originalJson;
    }

    @Override
    public String getSignature() {
        return signature;
    }
}
