/*
 * Gets a dynamic layout template for a key, preferring the on-device TemplateCache over the
 * network. load() returns a cached template at once while it is still valid. Otherwise
 * fetchTemplate runs a handshake if storage lacks a valid one, reads the template URL from
 * storage, and requests it with the cached ETag in If-None-Match. The body is parsed as a JSON
 * array of layouts, stamped with the response ETag and Cache-Control expiry, and saved to the
 * cache. If fetching throws IOException, a cached template that still has a layout is used
 * instead.
 */
package com.belbelix.sdk.network;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.belbelix.sdk.base.AdUnitStorage;
import com.belbelix.sdk.json2view.DynamicLayoutTemplate;
import com.belbelix.sdk.json2view.TemplateCache;
import com.belbelix.sdk.network.http.HttpClient;
import com.belbelix.sdk.network.http.HttpRequest;
import com.belbelix.sdk.network.http.HttpResponse;
import com.belbelix.sdk.network.http.ResponseContent;
import com.belbelix.sdk.network.http.ResponseContentFactory;
import com.belbelix.sdk.utils.CacheExpiry;
import com.belbelix.sdk.utils.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONException;

public class DynamicLayoutTemplateLoadable implements Loader.Loadable {

    @NonNull
    private final Context context;

    @NonNull
    private final HandshakeCall handshakeCall;

    @NonNull
    private final HttpClient client;

    @NonNull
    private final String templateKey;

    @NonNull
    private final AdUnitStorage storage;

    /**
     * Set by cancelLoad from another thread and read by the loader, hence volatile.
     */
    private volatile boolean canceled;

    /**
     * Written on the worker thread and read through getResult(), hence volatile.
     */
    private volatile DynamicLayoutTemplate result;

    public DynamicLayoutTemplateLoadable(
            @NonNull final Context context,
            @NonNull final String templateKey,
            @NonNull final AdUnitStorage storage,
            @NonNull final HandshakeCall handshakeCall,
            @NonNull final HttpClient client) {
        super();

        this.context = context;
        this.templateKey = templateKey;
        this.storage = storage;
        this.handshakeCall = handshakeCall;
        this.client = client;
    }

    private void fetchTemplate(@Nullable final String eTag) throws IOException {
        if (!storage.hasValidHandshake()) {
            // handshake to fill the storage
            handshakeCall.execute(context);
        }

        // Still null after the handshake means no template URL is known, so the load fails before
        // any request.
        final DynamicLayoutTemplate dynamicLayoutTemplate = storage.getDynamicLayoutTemplate();

        if (dynamicLayoutTemplate == null) {
            throw new IOException("Failed to load dynamic layout template: url is empty");
        }

        final String url = dynamicLayoutTemplate.getUrl();

        // eTag is null when nothing is cached yet.
        final HttpRequest request = new HttpRequest.Builder()
                .addHeader("If-None-Match", eTag)
                .setUrl(url)
                .build();

        final HttpResponse<DynamicLayoutTemplate> response =
                client.execute(request, new TemplateResponseFactory(url));

        final DynamicLayoutTemplate result = response.getContent();
        if (result == null) {
            throw new IOException("Failed to load dynamic layout template");
        }

        // Expiry comes from the response's Cache-Control header and is stored with the template
        // for later validity checks.
        final CacheExpiry cacheExpiry = new CacheExpiry.CacheControlParser(
                response.getHeader("Cache-Control")).build();

        final DynamicLayoutTemplate template = result.newBuilder()
                .setETag(response.getHeader("ETag"))
                .setExpiration(cacheExpiry.getExpiresAt())
                .build();

        // A template that fails isValid, for example one already expired by its own Cache-Control,
        // is rejected rather than cached.
        if (template == null || !template.isValid()) {
            throw new IOException("Failed to load dynamic layout template");
        }

        // Saved before being published as the result, so the next load with this key can serve it
        // from the cache.
        TemplateCache.saveTemplate(context, templateKey, template);
        this.result = template;
    }

    @Override
    public void cancelLoad() {
        canceled = true;
    }

    @Nullable
    public DynamicLayoutTemplate getResult() {
        return result;
    }

    @Override
    public boolean isLoadCanceled() {
        return canceled;
    }

    @Override
    @WorkerThread
    public void load() throws IOException, InterruptedException {
        final DynamicLayoutTemplate cached = TemplateCache.loadTemplate(context, templateKey);
        // A valid cached template skips the handshake and the network entirely.
        if (cached != null && cached.isValid()) {
            result = cached;
            return;
        }

        try {
            fetchTemplate(cached == null ? null : cached.getETag());
        } catch (IOException e) {
            // Only hasLayout is required here, not isValid: an outdated template with layouts is
            // better than failing. With no cache, or a cache without layouts, the error
            // propagates.
            if (cached != null && cached.hasLayout()) {
                result = cached;
                return;
            }
            throw e;
        }
    }

    // The TemplateResponse Factory
    private static class TemplateResponseFactory implements ResponseContentFactory<DynamicLayoutTemplate> {

        @NonNull
        private final String url;

        private TemplateResponseFactory(@NonNull final String url) {
            super();

            this.url = url;
        }

        @NonNull
        @Override
        public ResponseContent<DynamicLayoutTemplate> create(
                final int statusCode, @NonNull final InputStream inputStream) throws IOException {

            return new TemplateContent(inputStream, url);
        }

        // Template content
        private final static class TemplateContent implements ResponseContent<DynamicLayoutTemplate> {

            @Nullable
            private final DynamicLayoutTemplate template;

            private TemplateContent(@NonNull final InputStream inputStream,
                                    @NonNull final String url) throws IOException {

                super();

                // The whole body is read into memory before parsing.
                final byte[] bytes = IOUtils.toByteArray(inputStream);
                final String jsonString = new String(bytes, Charset.forName("UTF-8"));

                try {
                    this.template = new DynamicLayoutTemplate.Builder()
                            .setUrl(url)
                            .setLayouts(new JSONArray(jsonString))
                            .build();
                } catch (JSONException e) {
                    // A JSON error becomes an IOException, so load() can fall back to the cached
                    // template.
                    throw new IOException(e);
                }
            }

            @Nullable
            public DynamicLayoutTemplate getTemplate() {
                return template;
            }

            @Nullable
            @Override
            public DynamicLayoutTemplate getContent() {
                return getTemplate();
            }

        }
    }

}
