/*
 * Single-field request body for a password reset, whose value cannot change once built.
 */
package com.gartabex.network.requests;

import com.google.gson.annotations.SerializedName;

/**
 * Password Reset Class
 *
 */
public class PasswordResetValue {

    @SerializedName("value")
    final String value;

    /**
     * Written as {"value": ...}.
     */
    public PasswordResetValue(String value) {
        this.value = value;
    }
}
