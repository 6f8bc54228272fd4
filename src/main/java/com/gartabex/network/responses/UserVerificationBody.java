/*
 * Gson model unwrapping "_embedded" into a UserVerification, which in turn holds the verifications
 * array.
 */
package com.gartabex.network.responses;

import com.google.gson.annotations.SerializedName;

public class UserVerificationBody {
    @SerializedName("_embedded")
    private UserVerification userVerification;

    public UserVerification getUserVerification() {
        return userVerification;
    }
}
