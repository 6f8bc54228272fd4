package com.gartabex.location;

/**
 * The device's location (implemented by LocationServiceImpl).
 */
public interface LocationService {
}
