/*
 * Submits and status fetches each run on a new named thread and end with a message to the handler,
 * sent even when the request failed. A submit wraps every kept step as {"index", "data"} inside a
 * "steps" object and POSTs it. Only a successful submit sets the storage flag that later logins
 * check. A status fetch stores every status the server sends, then answers with the latest status
 * the database holds. Registration and login failures are ignored.
 */
package com.gartabex.mvno.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.gartabex.data.LifeLineDataEntry;
import com.gartabex.data.User;
import com.gartabex.database.DatabaseWrapper;
import com.gartabex.handler.BaseResponseHandler;
import com.gartabex.mvno.LifeLineService;
import com.gartabex.network.NetworkService;
import com.gartabex.network.UrlHelper;
import com.gartabex.network.requests.GartabexRequest;
import com.gartabex.network.responses.GetLifeLineStatusResponse;
import com.gartabex.network.responses.JsonResponse;
import com.gartabex.network.responses.LifeLineStatusResponse;
import com.gartabex.network.responses.Response;
import com.gartabex.network.responses.Status;
import com.gartabex.npi.UIHandler;
import com.gartabex.storage.StorageWrapper;
import com.gartabex.user.AuthenticationListener;

/**
 * The LifeLine form, kept step by step in the database (each step's serialized data is JSON) and
 * sent as one form; after that the statuses of the submissions, from the server into the database.
 * A login fetches the status of a form sent before; a logout forgets the form.
 */
public class LifeLineServiceImpl implements LifeLineService, AuthenticationListener {

    private final DatabaseWrapper databaseWrapper;
    private final NetworkService networkService;
    private final StorageWrapper storage;
    private final UIHandler uiHandler;

    public LifeLineServiceImpl(DatabaseWrapper databaseWrapper, NetworkService networkService, StorageWrapper storage,
                               UIHandler uiHandler) {
        this.databaseWrapper = databaseWrapper;
        this.networkService = networkService;
        this.storage = storage;
        this.uiHandler = uiHandler;
    }

    @Override
    public boolean saveFormStep(int index, String serializedData) {
        // Returns what the database insert reports; the step is only stored here and nothing is
        // sent.
        return databaseWrapper.insertDataFromLifeLine(new LifeLineDataEntry(index, serializedData));
    }

    @Override
    public void submitForm(final BaseResponseHandler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The step's text is parsed, so "data" is nested JSON rather than a quoted string:
                // index 2 with {"a":1} becomes {"index":2,"data":{"a":1}}. Each kept step's text
                // must therefore be valid JSON for the parse to succeed.
                JsonArray steps = new JsonArray();
                for (LifeLineDataEntry entry : databaseWrapper.getAllLifeLineData()) {
                    JsonObject step = new JsonObject();
                    step.addProperty("index", entry.getIndex());
                    step.add("data", new JsonParser().parse(entry.getSerializedData()));
                    steps.add(step);
                }
                JsonObject form = new JsonObject();
                form.add("steps", steps);
                UrlHelper urlHelper = networkService.getUrlHelper();
                Response response = networkService.send(new GartabexRequest(urlHelper.getLifeLineFormUrl(),
                        UrlHelper.HTTP_POST, form.toString()), new JsonResponse(JsonObject.class));
                // Only a successful send marks the form submitted and drops the steps; on failure
                // the steps stay for another submit.
                if (urlHelper.isSuccessful(response)) {
                    storage.setLifeLineFormSubmitted(true);
                    databaseWrapper.clearLifeLineForm();
                }
                // The handler is answered on success and failure alike, with obj null.
                reply(handler, response.getResponseCode(), null);
            }
        }, "LifeLineForm").start();
    }

    @Override
    public void fetchStatus(final BaseResponseHandler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                UrlHelper urlHelper = networkService.getUrlHelper();
                Response response = networkService.send(new GartabexRequest(urlHelper.getLifeLineStatusUrl(),
                        UrlHelper.HTTP_GET, null), new GetLifeLineStatusResponse());
                // The cast matches the body class of GetLifeLineStatusResponse, which is
                // LifeLineStatusResponse.
                LifeLineStatusResponse body = (LifeLineStatusResponse) response.getResponseBody();
                // Statuses are stored only from a successful answer that carries a list; otherwise
                // the database is left as it was.
                if (urlHelper.isSuccessful(response) && body != null && body.getStatusList() != null) {
                    for (Status status : body.getStatusList()) {
                        databaseWrapper.insertLifeLineStatusData(status);
                    }
                }
                // The answer comes from the database, so a failed fetch still answers with the
                // latest status stored by an earlier fetch.
                reply(handler, response.getResponseCode(), databaseWrapper.getLatestLifeLineStatus());
            }
        }, "LifeLineStatus").start();
    }

    /**
     * A null handler, as passed by onLoginSuccess, means the work is done and no message is sent.
     */
    private static void reply(BaseResponseHandler handler, int what, Object obj) {
        if (handler != null) {
            handler.obtainMessage(what, obj).sendToTarget();
        }
    }

    @Override
    public void onRegistrationSuccess() {
    }

    @Override
    public void onRegistrationFailed(int errorCode, int errorSubCode) {
    }

    @Override
    public void onLoginSuccess(User user, boolean isRegistrationEvent, boolean isRetry) {
        // Status is fetched only after an earlier submit succeeded; with the null handler the
        // result only updates the database.
        if (storage.isLifeLineFormSubmitted()) {
            fetchStatus(null);
        }
    }

    @Override
    public void onLoginFailed(int errorCode, int errorSubCode) {
    }

    @Override
    public void onLoggedOut(User user, int errorSubCode) {
        // Unsent steps and the submitted flag are both forgotten, so the next login fetches no
        // status until a form is sent again.
        databaseWrapper.clearLifeLineForm();
        storage.setLifeLineFormSubmitted(false);
    }
}
