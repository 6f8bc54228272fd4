/*
 * Holds a link's "href" string, read by Device and Persona through their wrappers.
 */
package com.gartabex.network.responses;

import com.google.gson.annotations.SerializedName;

public class SelfObject {

    private SelfObject(){}

    @SerializedName("href")
    String self;

    public String getSelfRef() {
        return self;
    }
}
