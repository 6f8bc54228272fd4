package com.gartabex.user.impl;

import com.gartabex.network.NetworkService;
import com.gartabex.network.UrlHelper;
import com.gartabex.npi.UIHandler;
import com.gartabex.user.BlockingService;

/**
 * Contacts the user has blocked. BlockingService declares no members (no line of the app calls
 * one), so this holds only what GartaBexApiImpl gives it.
 */
public class BlockingServiceImpl implements BlockingService {

    private final NetworkService networkService;
    private final UrlHelper urlHelper;
    private final UIHandler uiHandler;

    public BlockingServiceImpl(NetworkService networkService, UrlHelper urlHelper, UIHandler uiHandler) {
        this.networkService = networkService;
        this.urlHelper = urlHelper;
        this.uiHandler = uiHandler;
    }
}
