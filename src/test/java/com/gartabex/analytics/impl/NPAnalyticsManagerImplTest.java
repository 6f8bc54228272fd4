/*
 * Tests that NPAnalyticsManagerImpl queues logged events as JSON rows in the database and uploads
 * them as one batch. The manager starts without a NetworkWrapper. connect() installs a proxy that
 * records each request body and answers with the current status, while the UrlHelper proxy treats
 * 2xx codes as success. Events stay in the database until an upload succeeds.
 */
package com.gartabex.analytics.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gartabex.android.database.DatabaseImpl;
import com.gartabex.network.NetworkWrapper;
import com.gartabex.network.UrlHelper;
import com.gartabex.network.requests.GartabexRequest;
import com.gartabex.network.responses.Response;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NPAnalyticsManagerImplTest {

    private DatabaseImpl db;
    private NPAnalyticsManagerImpl manager;
    /** The bodies uploaded, and the status the server answers. */
    private final List<String> uploads = new ArrayList<>();
    private int status = 200;

    @Before
    public void setUp() {
        db = new DatabaseImpl(RuntimeEnvironment.getApplication());
        // Removing stored events first makes the counts below start from zero.
        db.removeEvents();
        UrlHelper urlHelper = (UrlHelper) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{UrlHelper.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // isSuccessful accepts 200 to 299, so in the second test 503 fails and 204
                        // passes. Every other method returns the same URL string.
                        if (method.getName().equals("isSuccessful")) {
                            int code = ((Response) args[0]).getResponseCode();
                            return code >= 200 && code < 300;
                        }
                        return "http://analytics.invalid/events";
                    }
                });
        manager = new NPAnalyticsManagerImpl(db, null, urlHelper);
    }

    private void connect() {
        manager.setNetworkWrapper((NetworkWrapper) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{NetworkWrapper.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // Records the body of each request, sets status on the response object the
                        // manager supplied, and returns that response.
                        uploads.add((String) ((GartabexRequest) args[0]).getRequestBody());
                        ((Response) args[1]).setResponseCode(status);
                        return args[1];
                    }
                }));
    }

    @Test
    public void eventsAreQueuedUntilAFullBatchIsUploaded() {
        manager.logEvent("appStart", Collections.singletonMap("source", "icon"));
        JsonObject queued = new JsonParser().parse(db.getEventsFromDatabase().get(0).getEvent()).getAsJsonObject();
        assertEquals("appStart", queued.get("name").getAsString());
        assertEquals("icon", queued.getAsJsonObject("attributes").get("source").getAsString());
        // With no NetworkWrapper set, the upload fails and the event stays queued.
        assertFalse(manager.uploadEvents());
        assertEquals(1, db.getCountEventsSaved());

        connect();
        // The one event already queued plus UPLOAD_BATCH - 1 new ones make exactly UPLOAD_BATCH.
        // The asserts below expect that to produce a single upload from logEvent alone, with no
        // uploadEvents call.
        for (int i = 1; i < NPAnalyticsManagerImpl.UPLOAD_BATCH; i++) {
            manager.logEvent("tap" + i, null);
        }
        assertEquals(1, uploads.size());
        assertEquals(NPAnalyticsManagerImpl.UPLOAD_BATCH,
                new JsonParser().parse(uploads.get(0)).getAsJsonObject().getAsJsonArray("events").size());
        // The successful upload has removed every uploaded event from the database.
        assertEquals(0, db.getCountEventsSaved());
    }

    @Test
    public void aFailedUploadKeepsTheEvents() {
        connect();
        status = 503;
        manager.logEvent("login", null);
        // 503 is outside 200 to 299, so the upload reports failure and the event is kept for the
        // retry below.
        assertFalse(manager.uploadEvents());
        assertEquals(1, db.getCountEventsSaved());
        status = 204;
        assertTrue(manager.uploadEvents());
        assertEquals(0, db.getCountEventsSaved());
    }
}
