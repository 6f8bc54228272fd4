package com.gartabex.billing;

/**
 * A purchase made in a store: its product, the store's receipt and the receipt's signature.
 */
public interface Order {

    String getSku();

    String getOriginalJson();

    String getSignature();
}
