/*
 * Gson unwraps the "_embedded" object into GetLastSeenForAllContactsResponse.Personas; the private
 * constructor leaves construction to Gson, and personas is null when that key is missing.
 */
package com.gartabex.network.responses;

import com.google.gson.annotations.SerializedName;

public class LastSeenPersonaData {

    private LastSeenPersonaData(){}

    @SerializedName("_embedded")
    private GetLastSeenForAllContactsResponse.Personas personas;

    public GetLastSeenForAllContactsResponse.Personas getPersonas() {
        return personas;
    }
}
