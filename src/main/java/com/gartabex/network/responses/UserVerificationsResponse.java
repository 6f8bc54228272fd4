package com.gartabex.network.responses;

import com.google.gson.annotations.SerializedName;

/**
 * The user's verifications (phone, email, address).
 */
public class UserVerificationsResponse extends Response {

    /**
     * A "_links" object: the item's own URL under "self".
     */
    public static class Links {
        @SerializedName("self")
        private SelfObject self;

        public SelfObject getSelf() {
            return self;
        }
    }

    @Override
    public Class<?> getResponseBodyClass() {
        return UserVerificationBody.class;
    }
}
