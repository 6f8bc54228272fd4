package com.gartabex.billing;

import com.gartabex.handler.BaseResponseHandler;

/**
 * In-app purchases and their registration with the server (implemented by StoreServiceImpl).
 * Answers go to the handlers with the HTTP status as what.
 */
public interface StoreService {

    /**
     * The products on sale of this type; obj is a List of Product.
     */
    void loadProducts(String productType, BaseResponseHandler handler);

    /**
     * Buys the product through the store; the outcome goes to the purchase handlers.
     */
    void purchase(Object resultHandler, Product product, int requestCode);

    /**
     * Told of each purchase: what is the status of its registration with the server (or the
     * store's error code), obj the Order.
     */
    void registerPurchaseHandler(BaseResponseHandler handler);

    void unRegisterPurchaseHandler(BaseResponseHandler handler);
}
