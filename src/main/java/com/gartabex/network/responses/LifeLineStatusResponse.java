/*
 * Gson maps the "statuses" array to a list of Status entries; the list is null when the key is
 * absent.
 */
package com.gartabex.network.responses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LifeLineStatusResponse {

    @SerializedName("statuses")
    List<Status> statusList;

    public List<Status> getStatusList() {
        return statusList;
    }
}
