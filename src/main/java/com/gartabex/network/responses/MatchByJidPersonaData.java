/*
 * Gson unwraps the "_embedded" object into MatchByJidContactsResponse.Personas; it stays null when
 * the JSON has no such key.
 */
package com.gartabex.network.responses;

import com.google.gson.annotations.SerializedName;

public class MatchByJidPersonaData {
    private MatchByJidPersonaData(){}

    @SerializedName("_embedded")
    private MatchByJidContactsResponse.Personas personas;

    public MatchByJidContactsResponse.Personas getPersonas() {
        return personas;
    }
}
