/*
 * Gson model holding the JSON "verifications" array as Verification objects.
 */
package com.gartabex.network.responses;

import com.google.gson.annotations.SerializedName;

public class UserVerification {
    @SerializedName("verifications")
    private Verification[] verifications;

    public Verification[] getVerifications() {
        return verifications;
    }
}
