package com.gartabex.network.requests;

import com.google.gson.annotations.SerializedName;

/**
 * Password Reset Class
 *
 */
class PasswordResetValue {

    @SerializedName("value")
    final String value;

    /**
     * Protected, so usable only within this package or subclasses. Written as {"value": ...}.
     */
    protected PasswordResetValue(String value) {
        this.value = value;
    }
}
