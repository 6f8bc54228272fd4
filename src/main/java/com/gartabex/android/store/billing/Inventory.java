package com.gartabex.android.store.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases the billing service holds for this app, each checked against the app's key, by SKU.
 */
public class Inventory {

    private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
