package com.gartabex.user.impl;

import com.gartabex.network.NetworkService;
import com.gartabex.network.UrlHelper;
import com.gartabex.npi.Destroyable;
import com.gartabex.user.UserService;
import com.gartabex.user.VerificationService;

import java.util.concurrent.ExecutorService;

/**
 * Verification of the user's phone number and e-mail address. VerificationService declares no
 * members (no line of the app calls one), so this holds only what GartaBexApiImpl gives it.
 */
public class VerificationServiceImpl implements VerificationService, Destroyable {

    private final UserService userService;
    private final NetworkService networkService;
    private final ExecutorService executor;
    private final UrlHelper urlHelper;

    public VerificationServiceImpl(UserService userService, NetworkService networkService, ExecutorService executor,
                                   UrlHelper urlHelper) {
        this.userService = userService;
        this.networkService = networkService;
        this.executor = executor;
        this.urlHelper = urlHelper;
    }

    @Override
    public void destroy() {
    }
}
