package com.gartabex.network.responses;

import java.util.HashMap;

/**
 * The statuses of the user's LifeLine submissions.
 */
public class GetLifeLineStatusResponse extends Response {

    /**
     * One error of a submission, each property as the server sends it (field, message, ...).
     */
    public static class Error extends HashMap<String, String> {
    }

    @Override
    public Class<?> getResponseBodyClass() {
        return LifeLineStatusResponse.class;
    }
}
