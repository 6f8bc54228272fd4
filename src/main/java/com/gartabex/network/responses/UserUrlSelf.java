package com.gartabex.network.responses;

import com.google.gson.annotations.SerializedName;

/**
 * The "self" link from a user "_links" object.
 */
public class UserUrlSelf {
    private UserUrlSelf(){}

    @SerializedName("self")
    GetUserUrlResponse.SelfObject self;

    public GetUserUrlResponse.SelfObject getSelf() {
        return self;
    }
}
