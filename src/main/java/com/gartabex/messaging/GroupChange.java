package com.gartabex.messaging;

/**
 * What changed in a group conversation, as MessageWrapper reports it.
 */
public interface GroupChange {
}
