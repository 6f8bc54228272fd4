/*
 * Wraps the "self" entry of a "_links" object as a SelfObject, filled only by Gson.
 */
package com.gartabex.network.responses;

import com.google.gson.annotations.SerializedName;

public class DeviceListSelf {

    private DeviceListSelf(){}

    @SerializedName("self")
    SelfObject self;

    public SelfObject getSelf() {
        return self;
    }
}
