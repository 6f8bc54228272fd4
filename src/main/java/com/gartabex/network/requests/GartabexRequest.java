package com.gartabex.network.requests;

import java.util.ArrayList;
import java.util.List;

/**
 * One call to the API: URL, HTTP method, headers and a body (a String is sent as it is, anything
 * else as its Gson JSON).
 */
public class GartabexRequest {

    public static class Header {
        private final String key;

        private final String value;

        public Header(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return key + ": " + value;
        }
    }

    private final String url;

    private final String method;

    private final Object requestBody;

    private final List<Header> headers = new ArrayList<>();

    public GartabexRequest(String url, String method, Object requestBody) {
        this.url = url;
        this.method = method;
        this.requestBody = requestBody;
    }

    public String getUrl() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    public List<Header> getHeaders() {
        return headers;
    }

    public void addHeader(String key, String value) {
        headers.add(new Header(key, value));
    }

    public Object getRequestBody() {
        return requestBody;
    }

    /**
     * False: the answer is JSON. A request whose answer is plain text overrides this.
     */
    public boolean isResponsePlainText() {
        return false;
    }
}
