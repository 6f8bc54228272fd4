package com.gartabex.user;

/**
 * Contacts the user has blocked (implemented by BlockingServiceImpl).
 */
public interface BlockingService {
}
