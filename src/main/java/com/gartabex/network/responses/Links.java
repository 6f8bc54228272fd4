/*
 * Gson binds the "_links" object to a UserUrlSelf, whose SelfObject carries the href.
 */
package com.gartabex.network.responses;

import com.google.gson.annotations.SerializedName;

public class Links {
    private Links(){}

    @SerializedName("_links")
    private UserUrlSelf data;

    public UserUrlSelf getData() {
        return data;
    }
}
