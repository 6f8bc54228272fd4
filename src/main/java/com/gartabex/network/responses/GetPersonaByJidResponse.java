package com.gartabex.network.responses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The persona found for one JID.
 */
public class GetPersonaByJidResponse extends Response {

    public static class Personas {
        @SerializedName("personas")
        private List<Persona> personas;

        /**
         * The first persona found, or null.
         */
        public Persona getPersona() {
            return personas == null || personas.isEmpty() ? null : personas.get(0);
        }
    }

    @Override
    public Class<?> getResponseBodyClass() {
        return PersonaByJidData.class;
    }
}
