package com.gartabex.network.responses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The user's matchables (the phone numbers and emails others can find the user by).
 */
public class UserMatchableResponse extends Response {

    public static class Matchables {
        @SerializedName("matchables")
        private List<Matchable> matchables;

        public List<Matchable> getMatchables() {
            return matchables;
        }
    }

    @Override
    public Class<?> getResponseBodyClass() {
        return UserMatchableBody.class;
    }
}
