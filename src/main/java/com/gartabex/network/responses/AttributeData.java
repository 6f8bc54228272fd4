/*
 * Gson model unwrapping the JSON "_embedded" object into UserAttributesResponse.UserAttributes,
 * exposed through one read-only getter.
 */
package com.gartabex.network.responses;

import com.google.gson.annotations.SerializedName;

public class AttributeData {
    @SerializedName("_embedded")
    private UserAttributesResponse.UserAttributes userAttributes;

    public UserAttributesResponse.UserAttributes getUserAttributes() {
        return userAttributes;
    }
}
