/*
 * Gson maps the "url" key to webViewUrl, which is null when the key is missing.
 */
package com.gartabex.network.responses;

import com.google.gson.annotations.SerializedName;

public class RedeemCodeSuccessInformation {

    @SerializedName("url")
    private String webViewUrl;

    public String getWebViewUrl() {
        return webViewUrl;
    }
}
