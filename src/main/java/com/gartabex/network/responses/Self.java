/*
 * Gson model mapping a JSON "href" link value into the reference field.
 */
package com.gartabex.network.responses;

import com.google.gson.annotations.SerializedName;

public class Self {
    @SerializedName("href")
    String reference;

    public String getReference() {
        return reference;
    }
}
