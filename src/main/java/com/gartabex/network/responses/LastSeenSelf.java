/*
 * Wraps a "_links" "self" entry as a SelfObject; Persona reads its href through this.
 */
package com.gartabex.network.responses;

import com.google.gson.annotations.SerializedName;

public class LastSeenSelf {
    private LastSeenSelf(){}

    @SerializedName("self")
    SelfObject self;

    public SelfObject getSelf() {
        return self;
    }
}
