/*
 * Wraps the "self" entry of a "_links" object as a SelfObject; Links holds one of these.
 */
package com.gartabex.network.responses;

import com.google.gson.annotations.SerializedName;

public class UserUrlSelf {
    private UserUrlSelf(){}

    @SerializedName("self")
    SelfObject self;

    public SelfObject getSelf() {
        return self;
    }
}
