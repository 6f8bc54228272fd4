package com.gartabex.billing;

/**
 * A product on sale, known to the store by its external product id.
 */
public class Product {

    private String externalProductId;

    public String getExternalProductId() {
        return externalProductId;
    }
}
