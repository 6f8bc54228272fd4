package com.mobvista.msdk.base.common.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.apache.http.Header;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the MobVista SDK's asynchronous HTTP client: GET or form POST through
 * HttpURLConnection on a worker thread; the handler parses the answer there and gets the result
 * on the main thread.
 */
public class CommonAsyncHttpRequest {
    protected Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public CommonAsyncHttpRequest(Context context) {
        this.context = context;
    }

    /** Params every request of this client carries; none here. */
    protected void addExtraParams(CommonRequestParams requestParams) {
    }

    public void get(String url, CommonRequestParams params, CommonBaseResponseHandler<?> handler) {
        addExtraParams(params);
        String query = params.getParamString();
        send(query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query, null, handler);
    }

    public void post(String url, CommonRequestParams params, CommonBaseResponseHandler<?> handler) {
        addExtraParams(params);
        send(url, params.getParamString(), handler);
    }

    private void send(final String url, final String body, final CommonBaseResponseHandler<?> handler) {
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                Object result = null;
                String error = null;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);
                    if (body != null) {
                        conn.setRequestMethod("POST");
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        OutputStream out = conn.getOutputStream();
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                        out.close();
                    }
                    int status = conn.getResponseCode();
                    if (status / 100 != 2) {
                        error = "HTTP " + status;
                    } else if (handler != null) {
                        List<Header> headers = new ArrayList<>();
                        for (Map.Entry<String, List<String>> h : conn.getHeaderFields().entrySet()) {
                            if (h.getKey() != null) {
                                for (String v : h.getValue()) {
                                    headers.add(new BasicHeader(h.getKey(), v));
                                }
                            }
                        }
                        ByteArrayEntity entity = new ByteArrayEntity(readAll(conn.getInputStream()));
                        entity.setContentType(conn.getContentType());
                        result = handler.processResponse(headers.toArray(new Header[0]), entity);
                        if (result == null) {
                            error = "empty or unreadable response";
                        }
                    }
                    conn.disconnect();
                } catch (Exception e) {
                    error = String.valueOf(e);
                }
                deliver(handler, result, error);
            }
        }, "mvsdk-http");
        worker.setDaemon(true);
        worker.start();
    }

    @SuppressWarnings("unchecked")
    private void deliver(final CommonBaseResponseHandler<?> handler, final Object result, final String error) {
        if (handler == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    handler.onFailed(error);
                } else {
                    ((CommonBaseResponseHandler<Object>) handler).onSuccess(result);
                }
            }
        });
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
