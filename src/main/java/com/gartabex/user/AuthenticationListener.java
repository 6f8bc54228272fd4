package com.gartabex.user;

import com.gartabex.data.User;

/**
 * Told of the outcome of registration, login and logout.
 */
public interface AuthenticationListener {

    void onRegistrationSuccess();

    void onRegistrationFailed(int errorCode, int errorSubCode);

    void onLoginSuccess(User user, boolean isRegistrationEvent, boolean isRetry);

    void onLoginFailed(int errorCode, int errorSubCode);

    void onLoggedOut(User user, int errorSubCode);
}
