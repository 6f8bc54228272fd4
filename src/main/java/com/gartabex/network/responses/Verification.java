/*
 * Read-only Gson model of one verification: its type, value, verified flag, two timestamps and the
 * "_links" block.
 */
package com.gartabex.network.responses;

import com.google.gson.annotations.SerializedName;

public class Verification {
    /**
     * These primitive longs stay 0 when the JSON omits them, so a zero timestamp cannot be told
     * apart from an absent one.
     */
    private long createdDate;
    private long lastModifiedDate;
    private String verificationType;
    private boolean verified;
    private String value;

    public long getCreatedDate() {
        return createdDate;
    }

    public long getLastModifiedDate() {
        return lastModifiedDate;
    }

    public UserVerificationsResponse.Links getLinks() {
        return links;
    }

    @SerializedName("_links")
    private UserVerificationsResponse.Links links;


    public String getValue() {
        return value;
    }

    public String getVerificationType() {
        return verificationType;
    }

    public boolean isVerified() {
        return verified;
    }
}
