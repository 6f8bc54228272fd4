/*
 * Error details parsed by Gson: a "code" string and an "errors" list whose entries reuse the
 * GetLifeLineStatusResponse.Error type. Status embeds one of these, and its toString prints this
 * one's.
 */
package com.gartabex.network.responses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ErrorPayload {
    @SerializedName("code")
    String code;

    @SerializedName("errors")
    List<GetLifeLineStatusResponse.Error> errorList;

    public String getCode() {
        return code;
    }

    public List<GetLifeLineStatusResponse.Error> getErrorList() {
        return errorList;
    }

    @Override
    public String toString() {
        return "ErrorPayload{" +
                "code='" + code + '\'' +
                ", errorList=" + errorList +
                '}';
    }
}
