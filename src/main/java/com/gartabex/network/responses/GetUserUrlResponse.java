package com.gartabex.network.responses;

/**
 * The links of the logged-in user (its own URL under "_links.self.href").
 */
public class GetUserUrlResponse extends Response {

    @Override
    public Class<?> getResponseBodyClass() {
        return Links.class;
    }
}
