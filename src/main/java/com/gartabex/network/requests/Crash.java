/*
 * Request body pairing raw crash text with a user ID and a contact string.
 */
package com.gartabex.network.requests;

import com.google.gson.annotations.SerializedName;

/**
 * Crash class
 *
 */
public class Crash {
    @SerializedName("raw")
    String raw;
    @SerializedName("userID")
    String userID;
    @SerializedName("contact")
    String contact;

    /**
     * Argument order is data, contact, userId, and data is the value written as raw.
     */
    public Crash(String data, String contact, String userId) {
        this.raw = data;
        this.userID = userId;
        this.contact = contact;
    }

}
