package com.gartabex.user;

/**
 * Contacts the user has blocked (implemented by BlockingServiceImpl).
 */
public interface BlockingService {

    /**
     * True when the logged-in user has blocked this JID. Asks the backend, so call it off the UI
     * thread.
     */
    boolean isBlocked(String jid);
}
