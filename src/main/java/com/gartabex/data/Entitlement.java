package com.gartabex.data;

/**
 * Something the user holds (a purchase or a grant), known by its code.
 */
public interface Entitlement {

    String getCode();
}
