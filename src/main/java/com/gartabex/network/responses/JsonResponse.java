package com.gartabex.network.responses;

/**
 * An answer whose body is parsed into the class given (a JsonObject where the caller reads it
 * field by field).
 */
public class JsonResponse extends Response {

    private final Class<?> bodyClass;

    public JsonResponse(Class<?> bodyClass) {
        this.bodyClass = bodyClass;
    }

    @Override
    public Class<?> getResponseBodyClass() {
        return bodyClass;
    }
}
