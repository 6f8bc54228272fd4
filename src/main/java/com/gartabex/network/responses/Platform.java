/*
 * Gson model carrying a single "platform" string from the JSON response.
 */
package com.gartabex.network.responses;

import com.google.gson.annotations.SerializedName;

public class Platform {
    @SerializedName("platform")
    String platform;

    public String getPlatform() {
        return platform;
    }
}
