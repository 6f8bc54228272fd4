/*
 * Response with contacts' last-seen data, parsed into LastSeenPersonaData; Personas maps a
 * "personas" array.
 */
package com.gartabex.network.responses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * When each matched contact was last seen.
 */
public class GetLastSeenForAllContactsResponse extends Response {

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
        return LastSeenPersonaData.class;
    }
}
