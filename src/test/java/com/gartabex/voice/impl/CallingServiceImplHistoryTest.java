/*
 * Drives CallingServiceImpl's call-history fetching against a BackendServer through a real
 * NetworkServiceImpl, with storage, user service and database replaced by proxies. Two accounts
 * are created and Bob logs in for tickets; only then does the backend record calls, and only then
 * is the service asked for history. The database proxy keeps saved CallLogs in a list. Work the
 * service queues on its single-thread executor is awaited by submitting an empty task and waiting
 * on it, which returns only after every earlier task has run.
 */
package com.gartabex.voice.impl;

import static com.gartabex.voice.impl.CallingServiceImplTest.proxy;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gartabex.android.R;
import com.gartabex.android.network.UrlHelperImpl;
import com.gartabex.data.CallLog;
import com.gartabex.data.Persona;
import com.gartabex.data.User;
import com.gartabex.data.impl.PersonaImpl;
import com.gartabex.database.DatabaseWrapper;
import com.gartabex.network.JsonNetwork;
import com.gartabex.network.UrlHelper;
import com.gartabex.network.impl.NetworkServiceImpl;
import com.gartabex.network.requests.GartabexRequest;
import com.gartabex.network.responses.Response;
import com.gartabex.storage.StorageWrapper;
import com.gartabex.user.UserService;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import standin.backend.BackendServer;

/** The call history fetched from the backend replacement through NetworkServiceImpl. */
@RunWith(RobolectricTestRunner.class)
public class CallingServiceImplHistoryTest {

    /**
     * Call logs the database proxy was asked to save, in save order. getCallHistory answers with a
     * copy of this list.
     */
    private final List<CallLog> saved = new ArrayList<>();
    /**
     * List handed to JsonNetwork.wrapper. The test expects it to contain a line for the delete
     * request.
     */
    private final List<String> sent = new ArrayList<>();
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = new BackendServer("xmpp.example");
        // The server is started at the address named by the backend_LIVE string resource, the same
        // environment the test later selects for UrlHelper.
        backend.start(RuntimeEnvironment.getApplication().getString(R.string.backend_LIVE));
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void historyComesFromTheBackendIntoTheDatabase() throws Exception {
        UrlHelper urlHelper = new UrlHelperImpl();
        urlHelper.setServerEndpoint(UrlHelper.Environments.LIVE);
        // Every storage call answers null, or false or 0 where proxy() maps a primitive return
        // type.
        StorageWrapper storage = proxy(StorageWrapper.class, (proxy, method, args) -> null);
        NetworkServiceImpl network = new NetworkServiceImpl(JsonNetwork.wrapper(sent), storage, urlHelper, null);
        JsonObject account = new JsonObject();
        account.addProperty("username", "bob");
        account.addProperty("password", "secret1");
        // Bob's create-user response body is read as a JsonObject and turned into a User, with
        // Persona fields deserialized as PersonaImpl. This object is what the UserService proxy
        // returns as the logged-in user.
        final User bob = new GsonBuilder().registerTypeAdapter(Persona.class, (JsonDeserializer<Persona>)
                (json, type, c) -> c.deserialize(json, PersonaImpl.class)).create().fromJson(
                (JsonObject) network.send(new GartabexRequest(urlHelper.getCreateUserUrl(), UrlHelper.HTTP_POST, account),
                        new Response() {
                            public Class<?> getResponseBodyClass() {
                                return JsonObject.class;
                            }
                        }).getResponseBody(), User.class);
        // The same JsonObject is reused with only the username changed, so alice gets the same
        // password. Her response is not used.
        account.addProperty("username", "alice");
        network.send(new GartabexRequest(urlHelper.getCreateUserUrl(), UrlHelper.HTTP_POST, account), new Response() {
            public Class<?> getResponseBodyClass() {
                return JsonObject.class;
            }
        });
        JsonObject login = new JsonObject();
        login.addProperty("email", "bob");
        login.addProperty("password", "secret1");
        // Bob's login must return status 201.
        assertEquals(201, network.createTickets(login));
        // Both calls go from alice to bob, call-1 at 1000 and call-2 at 2000. call-2, whose last
        // flag is false, is the one that later comes back as MISSED.
        backend.recordCall("call-1", "alice@xmpp.example", "bob@xmpp.example", 1000, true);
        backend.recordCall("call-2", "alice@xmpp.example", "bob@xmpp.example", 2000, false);

        UserService users = proxy(UserService.class, (proxy, method, args) ->
                method.getName().equals("getLoggedInUser") ? bob : method.getName().equals("isLoggedIn") ? true : null);
        DatabaseWrapper database = proxy(DatabaseWrapper.class, (proxy, method, args) -> {
            if (method.getName().equals("saveCallLog")) {
                saved.add((CallLog) args[0]);
                return true;
            }
            if (method.getName().equals("getCallHistory")) {
                return new ArrayList<>(saved);
            }
            return null;
        });
        ExecutorService executor = Executors.newSingleThreadExecutor();
        CallingServiceImpl calling = new CallingServiceImpl(database, users, null, network, null, storage, executor,
                urlHelper, null, null);

        // After getCallLogList's queued work has finished, only call-2 has been saved, typed
        // MISSED.
        calling.getCallLogList();
        executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        assertEquals(1, saved.size());
        assertEquals("call-2", saved.get(0).getCallId());
        assertEquals(CallLog.CallType.MISSED, saved.get(0).getCallType());

        // Together these three calls bring saved to four entries. The last is call-1 under alice's
        // conversation id, marked read, and the delete request must appear in sent with status
        // 200.
        calling.fetchCallLogs();
        calling.deleteCallHistoryForPersona(Collections.singletonList(saved.get(0)), bob.getCurrentPersona());
        calling.getCallLogsByConversationId("alice@xmpp.example", new ArrayList<CallLog>());
        executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        assertEquals(4, saved.size());
        assertEquals("call-1", saved.get(3).getCallId());
        assertEquals("alice@xmpp.example", saved.get(3).getConversationId());
        assertTrue(saved.get(3).isRead());
        assertTrue(sent.contains("POST /callLogs/delete 200"));
    }
}
