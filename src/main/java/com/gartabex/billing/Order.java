package com.gartabex.billing;

/**
 * A purchase made in a store.
 */
public interface Order {
}
