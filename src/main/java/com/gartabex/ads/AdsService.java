package com.gartabex.ads;

/**
 * Loads and shows ads for the logged-in user (implemented by AdsServiceImpl).
 */
public interface AdsService {
}
