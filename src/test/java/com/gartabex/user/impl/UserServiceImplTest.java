/*
 * Tests UserServiceImpl with a real NetworkServiceImpl that sends JSON through JsonNetwork to a
 * local backend on the LIVE endpoint. A map-backed StorageWrapper proxy keeps tickets and the last
 * persona in the stored field. That field outlives any one service, so a second service can
 * restore the user the first one registered. An AuthenticationListener turns each callback into a
 * line in events. Tests run the service's work on a single-thread executor, drain it with
 * finish(), then compare the event list as one string.
 */
package com.gartabex.user.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.robolectric.RuntimeEnvironment;

import com.gartabex.android.R;
import com.gartabex.android.network.UrlHelperImpl;
import com.gartabex.data.Persona;
import com.gartabex.data.User;
import com.gartabex.network.JsonNetwork;
import com.gartabex.network.UrlHelper;
import com.gartabex.network.impl.NetworkServiceImpl;
import com.gartabex.storage.StorageWrapper;
import com.gartabex.user.AuthenticationListener;
import com.gartabex.user.UserService;
import com.gartabex.util.JidUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import standin.backend.BackendServer;

/** Register, login and restore through NetworkServiceImpl against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class UserServiceImplTest {

    /**
     * Shared by every storage proxy in a test, so a later service reads what an earlier one saved.
     */
    private final Map<String, Object> stored = new HashMap<>();
    private final List<String> events = new ArrayList<>();
    private BackendServer backend;
    private UrlHelper urlHelper;

    @Before
    public void setUp() throws Exception {
        backend = new BackendServer("gartabex.example");
        backend.start(RuntimeEnvironment.getApplication().getString(R.string.backend_LIVE));
        urlHelper = new UrlHelperImpl();
        urlHelper.setServerEndpoint(UrlHelper.Environments.LIVE);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** The ticket and last-persona members of StorageWrapper, in a map. */
    private StorageWrapper storage() {
        return (StorageWrapper) Proxy.newProxyInstance(StorageWrapper.class.getClassLoader(),
                new Class<?>[] {StorageWrapper.class}, (proxy, method, args) -> {
                    String name = method.getName();
                    if (name.startsWith("get")) {
                        return stored.get(name.substring(3) + (args == null ? "" : args[0]));
                    }
                    // Any other member is taken to have a Persona first. With a second argument,
                    // the value is stored under the name plus the persona's JID. With only the
                    // persona, its JID is stored under the bare name.
                    String jid = JidUtil.getJid(((Persona) args[0]).getJidContactMethod());
                    name = name.replaceFirst("^(set|save)", "");
                    stored.put(args.length > 1 ? name + jid : name, args.length > 1 ? args[1] : jid);
                    return null;
                });
    }

    private UserServiceImpl userService(ExecutorService executor) {
        // Separate proxies for the network and user services, both reading and writing the same
        // stored map.
        NetworkServiceImpl networkService = new NetworkServiceImpl(JsonNetwork.wrapper(null), storage(), urlHelper, null);
        // Callbacks run inline; the service's background work goes to the given executor.
        UserServiceImpl userService = new UserServiceImpl(null, networkService, storage(), Runnable::run, executor,
                null, null, urlHelper, null, null, null);
        networkService.setUserService(userService);
        userService.registerAuthenticationListener(new AuthenticationListener() {
            public void onRegistrationSuccess() {
                events.add("registered");
            }

            public void onRegistrationFailed(int errorCode, int errorSubCode) {
                events.add("registration failed " + errorCode + " " + errorSubCode);
            }

            public void onLoginSuccess(User user, boolean isRegistrationEvent, boolean isRetry) {
                events.add("logged in " + JidUtil.getJid(user.getCurrentPersona().getJidContactMethod())
                        + " " + isRegistrationEvent + " " + isRetry);
            }

            public void onLoginFailed(int errorCode, int errorSubCode) {
                events.add("login failed " + errorCode + " " + errorSubCode);
            }

            public void onLoggedOut(User user, int errorSubCode) {
                events.add("logged out");
            }
        });
        return userService;
    }

    /**
     * shutdown, then a wait of up to 20 seconds, lets every queued task and the listener calls it
     * makes inline finish. The executor is then done, so each phase creates its own.
     */
    private static void finish(ExecutorService executor) throws InterruptedException {
        executor.shutdown();
        executor.awaitTermination(20, TimeUnit.SECONDS);
    }

    @Test
    public void registersLogsInAndIsRestoredFromStoredTickets() throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        UserServiceImpl first = userService(executor);
        first.registerUser("alice", "secret1", null, "en", "USD", 0, "android", null, false);
        finish(executor);
        // The first login is reported as a registration event (true) and not as a retry (false).
        assertEquals("[registered, logged in alice@gartabex.example true false]", events.toString());
        assertNotNull(stored.get("TicketGrantingTicketalice@gartabex.example"));

        // At the next start the stored service ticket has run out: a new one comes from the stored TGT.
        backend.expireServiceTickets();
        events.clear();
        executor = Executors.newSingleThreadExecutor();
        UserServiceImpl restored = userService(executor);
        // The restored service starts from the stored map alone. Its login is reported as not
        // coming from registration and as a retry.
        restored.restoreLoggedInUser();
        finish(executor);
        assertEquals("[logged in alice@gartabex.example false true]", events.toString());
        // The same user id shows the stored tickets led back to the same account.
        assertEquals(first.getLoggedInUser().getUserId(), restored.getLoggedInUser().getUserId());
    }

    @Test
    public void refusedLoginAndTakenNameReportTheirCodes() throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        UserServiceImpl userService = userService(executor);
        // Three calls run in order on one executor: a registration, a second registration with the
        // same name, and a login with the wrong password.
        userService.registerUser("bob", "secret2", null, "en", "USD", 0, "android", null, false);
        userService.registerUser("bob", "other22", null, "en", "USD", 0, "android", null, false);
        userService.login("bob", "wrong-password", null, "en");
        finish(executor);
        // Each failure event carries the service's constant plus a sub code: 409 for the taken
        // name and 401 for the wrong password.
        assertEquals("[registered, logged in bob@gartabex.example true false, registration failed "
                + UserService.REGISTER_FAILED_USERNAME_TAKEN_GARTABEX + " 409, login failed "
                + UserService.LOGIN_FAILED_WRONG_USERNAME_OR_PASSWORD + " 401]", events.toString());
    }
}
