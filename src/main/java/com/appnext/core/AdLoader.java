package com.appnext.core;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Asks the ad server for a placement's ads off the main thread and hands the outcome, on the main
 * thread, to the listeners of an AdController: the ads, or "No ads" when the answer holds none,
 * "No internet connection" when the server can't be reached, "Failed parsing response".
 */
public abstract class AdLoader {

    public interface LoadListener {
        void onLoaded(ArrayList<?> ads);

        void error(String error);
    }

    /** Turns the server's answer into ads. */
    protected abstract ArrayList<?> parse(String response) throws JSONException;

    public void load(final String url, final AdController controller) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<?> ads = null;
                String error = null;
                try {
                    ads = parse(get(url));
                    if (ads.isEmpty()) {
                        error = "No ads";
                    }
                } catch (IOException e) {
                    error = "No internet connection";
                } catch (JSONException e) {
                    error = "Failed parsing response";
                }
                final ArrayList<?> loaded = ads;
                final String message = error;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (message != null) {
                            controller.deliverError(message);
                        } else {
                            controller.updateItems(loaded);
                            controller.deliverSuccess(loaded);
                        }
                    }
                });
            }
        }, "appnext-loader").start();
    }

    private static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
