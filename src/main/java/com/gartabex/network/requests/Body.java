/*
 * Smallest of these request bodies: a JSON object holding only the sessionID key.
 */
package com.gartabex.network.requests;

import com.google.gson.annotations.SerializedName;

public class Body {
    @SerializedName("sessionID")
    private String sessionID;

    public Body(String sessionID) {
        this.sessionID = sessionID;
    }
}
