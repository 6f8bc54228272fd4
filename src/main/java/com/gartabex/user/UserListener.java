package com.gartabex.user;

/**
 * Registered with UserService to hear of changes to the logged-in user.
 */
public interface UserListener {
}
