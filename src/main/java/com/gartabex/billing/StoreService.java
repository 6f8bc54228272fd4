package com.gartabex.billing;

/**
 * In-app purchases and their registration with the server (implemented by StoreServiceImpl).
 */
public interface StoreService {
}
