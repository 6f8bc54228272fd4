package com.gartabex.billing;

/**
 * Redeems codes and activates SIM cards (implemented by CodeRedemptionServiceImpl).
 */
public interface CodeRedemptionService {
}
