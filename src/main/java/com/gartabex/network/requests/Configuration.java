package com.gartabex.network.requests;

import com.google.gson.annotations.SerializedName;

/**
 * A Configuration request wrapper class to pass to the API.
 *
 */
public class Configuration {

    @SerializedName("locale")
    String locale;

    /**
     * The JSON key stays "locale" whatever this field is called.
     */
    public Configuration(String locale) {
        this.locale = locale;
    }

}
