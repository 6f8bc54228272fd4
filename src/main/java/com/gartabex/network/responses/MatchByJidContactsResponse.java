/*
 * Response for a lookup by several JIDs, parsed into MatchByJidPersonaData; Personas maps a
 * "personas" array.
 */
package com.gartabex.network.responses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The personas found for a set of JIDs.
 */
public class MatchByJidContactsResponse extends Response {

    public static class Personas {
        @SerializedName("personas")
        private List<Persona> personas;

        /**
         * Null when the JSON had no "personas" field.
         */
        public List<Persona> getPersonas() {
            return personas;
        }
    }

    @Override
    public Class<?> getResponseBodyClass() {
        return MatchByJidPersonaData.class;
    }
}
