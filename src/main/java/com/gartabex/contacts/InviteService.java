package com.gartabex.contacts;

/**
 * Invitations sent to contacts (implemented by InviteServiceImpl).
 */
public interface InviteService {
}
