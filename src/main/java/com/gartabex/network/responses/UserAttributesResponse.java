/*
 * Defines a response whose body is parsed as AttributeData, plus a Gson holder for the
 * "userAttributes" list kept as raw JSON objects.
 */
package com.gartabex.network.responses;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The user's attributes.
 */
public class UserAttributesResponse extends Response {

    public static class UserAttributes {
        @SerializedName("userAttributes")
        private List<JsonObject> userAttributes;

        /**
         * Null when the JSON has no "userAttributes" key, since Gson leaves the field unset.
         */
        public List<JsonObject> getUserAttributes() {
            return userAttributes;
        }
    }

    @Override
    public Class<?> getResponseBodyClass() {
        return AttributeData.class;
    }
}
