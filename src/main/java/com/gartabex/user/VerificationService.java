package com.gartabex.user;

/**
 * Verification of the user's phone number and e-mail address (implemented by VerificationServiceImpl).
 */
public interface VerificationService {
}
