/*
 * Gson model unwrapping the JSON "_embedded" object into UserMatchableResponse.Matchables for
 * read-only access.
 */
package com.gartabex.network.responses;

import com.google.gson.annotations.SerializedName;

public class UserMatchableBody {
    @SerializedName("_embedded")
    private UserMatchableResponse.Matchables matchables;

    public UserMatchableResponse.Matchables getMatchables() {
        return matchables;
    }
}
