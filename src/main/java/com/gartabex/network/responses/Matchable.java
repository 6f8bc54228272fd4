/*
 * Read-only Gson model of one matchable record: its type, value, status and matchable fields, the
 * created, expiration and last-modified dates, and the "_links" block mapped to
 * UserVerificationsResponse.Links.
 */
package com.gartabex.network.responses;

import com.google.gson.annotations.SerializedName;

public class Matchable {
    /**
     * The dates stay raw strings, unlike Verification's long timestamps, so any parsing falls to
     * the caller.
     */
    private String createdDate;
    private String expirationDate;
    private String lastModifiedDate;
    private String matchable;
    private String status;
    private String type;
    private String value;
    @SerializedName("_links")
    private UserVerificationsResponse.Links links;

    public String getCreatedDate() {
        return createdDate;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public String getLastModifiedDate() {
        return lastModifiedDate;
    }

    public UserVerificationsResponse.Links getLinks() {
        return links;
    }

    public String getMatchable() {
        return matchable;
    }

    public String getStatus() {
        return status;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
