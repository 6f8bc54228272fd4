package com.gartabex.configuration;

/**
 * The user's phone numbers (implemented by TptnServiceImpl).
 */
public interface TptnService {
}
