/*
 * Builds a request from a status code and a code string.
 */
package com.gartabex.billing;

import com.gartabex.network.requests.GartabexRequest;

/**
 * Factory for {@link GartabexRequest}
 */
public interface RedeemCodeFactory {

    GartabexRequest getRequestFactory(int statusCode, String code);
}
