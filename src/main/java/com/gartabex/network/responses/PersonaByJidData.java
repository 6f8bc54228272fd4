/*
 * Gson fills the "_embedded" object, and getPersona unwraps it to a single Persona, returning null
 * instead of throwing when that object is absent.
 */
package com.gartabex.network.responses;

import com.google.gson.annotations.SerializedName;

public class PersonaByJidData {
    private PersonaByJidData(){}

    @SerializedName("_embedded")
    private GetPersonaByJidResponse.Personas persona;

    public Persona getPersona() {
        if(persona != null){
            return persona.getPersona();
        }
        else {
            return null;
        }
    }
}
