/*
 * Provides a NetworkWrapper for tests: a dynamic proxy that performs each request synchronously
 * with OkHttp. Every call, whatever the member, takes the GartabexRequest and Response from its
 * first two arguments. It copies the headers and, except for GET, sends the request body as JSON
 * written by Gson. It then fills the Response with the status code, the Location header and the
 * body parsed into the response's body class, and returns that Response.
 */
package com.gartabex.network;

import com.gartabex.network.requests.GartabexRequest;
import com.gartabex.network.responses.Response;
import com.google.gson.Gson;

import java.lang.reflect.Proxy;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/** What the service tests send their requests through, as IonNetwork does: JSON bodies, Gson-parsed answers, the Location header. */
public final class JsonNetwork {

    private JsonNetwork() {
    }

    /** A NetworkWrapper noting each exchange in sent, when given, as "METHOD path code". */
    public static NetworkWrapper wrapper(final List<String> sent) {
        // One client and one Gson per wrapper, shared by every call made on it.
        final OkHttpClient client = new OkHttpClient();
        final Gson gson = new Gson();
        return (NetworkWrapper) Proxy.newProxyInstance(NetworkWrapper.class.getClassLoader(),
                new Class<?>[] {NetworkWrapper.class}, (proxy, method, args) -> {
                    GartabexRequest request = (GartabexRequest) args[0];
                    Response response = (Response) args[1];
                    Request.Builder builder = new Request.Builder().url(request.getUrl());
                    for (GartabexRequest.Header header : request.getHeaders()) {
                        builder.addHeader(header.getKey(), header.getValue());
                    }
                    // A GET is built without a body, since OkHttp refuses a request body for GET.
                    builder.method(request.getMethod(), request.getMethod().equals("GET") ? null : RequestBody.create(
                            MediaType.parse("application/json"), gson.toJson(request.getRequestBody())));
                    // try-with-resources closes the answer after its body has been read.
                    try (okhttp3.Response answer = client.newCall(builder.build()).execute()) {
                        if (sent != null) {
                            // Strips scheme and host, keeping the path: a POST to a users path
                            // answered with 201 is noted as "POST /users 201".
                            sent.add(request.getMethod() + " " + request.getUrl().replaceFirst("^https://[^/]*", "") + " " + answer.code());
                        }
                        response.setResponseCode(answer.code());
                        response.setHeaderLocation(answer.header("Location"));
                        // Reads the whole answer as a string and parses it into the class that the
                        // Response names.
                        response.setResponseBody(gson.fromJson(answer.body().string(), response.getResponseBodyClass()));
                    }
                    return response;
                });
    }
}
