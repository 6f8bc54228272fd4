/*
 * Tests the account flows that run from the app's start: registration, refused logins, a refused
 * ticket restore, balance and ledger reads, device push registration with logout, and password
 * reset. Each flow goes through the app's user service against a local BackendServer, which setUp
 * starts and tearDown stops. Every AuthenticationListener callback is written into `events` as a
 * short string. Tests wait on those strings, or on other conditions, through AppRun.until, which
 * keeps the main looper running. listen() re-reads the user service, so it has to be called again
 * after each app.onCreate().
 */
package com.gartabex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.gartabex.android.analytics.NPAnalyticsWrapperImpl;
import com.gartabex.android.voice.CallHandlingService;
import com.gartabex.android.voice.LinphoneCallStackService;
import com.gartabex.data.User;
import com.gartabex.network.responses.BalanceLedger;
import com.gartabex.user.AuthenticationListener;
import com.gartabex.user.UserService;
import com.gartabex.user.impl.UserServiceImpl;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.backend.BackendServer;

/** The account jobs from the app's start, against the backend replacement through IonNetwork. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class AccountJobsTest {

    private final HostApp app = (HostApp) org.robolectric.RuntimeEnvironment.getApplication();
    /**
     * A copy-on-write list lets toString and contains read it while callbacks add to it, without a
     * ConcurrentModificationException.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private BackendServer backend;
    private UserService userService;

    @Before
    public void setUp() throws Exception {
        // The domain passed here becomes part of each account's identifier, as the device URL key
        // in the push-token test shows.
        backend = new BackendServer("messaging.example");
        backend.start("https://gartabex-api.example");
        listen();
    }

    /** The events of the user service of the app's latest start. */
    private void listen() {
        userService = app.getGartaBexAPI().getUserService();
        // Each callback adds one string, and the tests compare against these exact strings, so a
        // format change here must also change every expected string.
        userService.registerAuthenticationListener(new AuthenticationListener() {
            public void onRegistrationSuccess() {
                events.add("registered");
            }

            public void onLoginSuccess(User user, boolean isRegistrationEvent, boolean isRetry) {
                // A login that follows a registration and is not a retry appears as "logged in
                // true false".
                events.add("logged in " + isRegistrationEvent + " " + isRetry);
            }

            public void onRegistrationFailed(int errorCode, int errorSubCode) {
                events.add("registration failed " + errorCode + " " + errorSubCode);
            }

            public void onLoginFailed(int errorCode, int errorSubCode) {
                // The sub code is the backend's HTTP status, for example "login failed <code> 401"
                // for a wrong password.
                events.add("login failed " + errorCode + " " + errorSubCode);
            }

            public void onLoggedOut(User user, int gartaBexErrorSubCodes) {
                events.add("logged out");
            }
        });
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private void register(String login) throws Exception {
        // register waits only for the login that follows registration, not for "registered" on its
        // own.
        userService.registerUser(login, "secret1", null, "en_US", "USD", System.currentTimeMillis(), "android",
                null, false);
        awaitEvent("logged in true false");
    }

    @Test
    public void registrationLogsInBringsUpTheCallStackAndEveryRequestCarriesTheAppHeaders() throws Exception {
        register("carol@mail.example");

        // Exact equality checks both the order and that no other event, such as a failure, was
        // recorded.
        assertEquals("[registered, logged in true false]", events.toString());
        // The call stack comes up asynchronously after login, so the test polls for it.
        assertTrue(AppRun.until(() -> app.linphoneCallStackService.getLinphoneCallStack() != null));
        List<Headers> requests = backend.getRequestHeaders();
        // Registration and login take several requests, and the header checks below apply to every
        // one of them.
        assertTrue(requests.size() >= 4);
        for (Headers headers : requests) {
            for (String name : new String[] {"platform", "market", "appversion", "device", "network"}) {
                assertNotNull(name, headers.getFirst(name));
            }
            // The device identifier sent to the backend is this fixed value in tests, and the sku
            // is the package name.
            assertEquals("0123456789abcdef", headers.getFirst("udid"));
            assertEquals(app.getPackageName(), headers.getFirst("sku"));
        }
    }

    @Test
    public void refusedLoginsReportTheBackendsCodes() throws Exception {
        register("dave@mail.example");
        userService.login("dave@mail.example", "wrong-password", null, "en_US");
        // A wrong password gives the wrong-username-or-password code with sub code 401.
        awaitEvent("login failed " + UserService.LOGIN_FAILED_WRONG_USERNAME_OR_PASSWORD + " 401");
        // Once the backend bans the login, the right password is refused with the banned code and
        // 403.
        backend.ban("dave@mail.example");
        userService.login("dave@mail.example", "secret1", null, "en_US");
        awaitEvent("login failed " + UserService.LOGIN_USER_BANNED + " 403");
    }

    @Test
    public void aRefusedRestoreClearsTheStoredTicketsFailsOnceAndIsNotTriedAgain() throws Exception {
        register("heidi@mail.example");
        // The identifier is read before the restarts, because the storage lookups below are keyed
        // by it.
        String jid = app.getGartaBexAPI().getStorage().getLastLoggedInPersonaIdentifier();
        // Expiring the tickets makes the next start's restore fail, and clearing the events keeps
        // only what the restarts report.
        backend.expireTickets();
        events.clear();

        // the next start: the stored tickets are refused and dropped
        app.onCreate();
        // The restart replaces the user service, so a new listener has to be registered on it.
        listen();
        // Both the ticket-granting ticket and the service ticket are removed from storage after
        // the refusal.
        assertTrue(AppRun.until(() -> app.getGartaBexAPI().getStorage().getTicketGrantingTicket(jid) == null));
        assertNull(app.getGartaBexAPI().getStorage().getTicket(jid));

        // the start after has nothing to restore: no request carries a ticket
        int requests = backend.getRequestHeaders().size();
        app.onCreate();
        // Idling once runs whatever the second start posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // Across both restarts exactly one failure is recorded, so the second start attempts no
        // restore.
        assertEquals("[login failed " + UserService.LOGIN_FAILED_GETTING_USER_URL_FAILED + " 401]", events.toString());
        // Only the requests made after the second start are checked, using the count taken before
        // it as the offset.
        for (Headers headers : backend.getRequestHeaders().subList(requests, backend.getRequestHeaders().size())) {
            assertNull(headers.getFirst("Authorization"));
        }
    }

    @Test
    public void balanceAndLedgerAreReadBackWithATicketRefreshedOn401() throws Exception {
        register("erin@mail.example");
        // The two entries add up to a balance of 2.5 + (-1) = 1.5.
        backend.addBalance("erin@mail.example", 2.5, "video", "tapjoy");
        backend.addBalance("erin@mail.example", -1, "call", "voip");
        // Expiring the service tickets makes the balance request get a 401 first, so it succeeds
        // only after the ticket is refreshed.
        backend.expireServiceTickets();

        userService.refreshUserBalance();
        assertTrue(AppRun.until(() -> userService.getLoggedInUser().getBalance() == 1.5));
        userService.getEarningLedger(1);
        UserServiceImpl impl = (UserServiceImpl) userService;
        assertTrue(AppRun.until(() -> impl.getEarningLedgerEntries().size() == 2));
        // Index 0 holds the entry added last, so the ledger comes back newest first.
        BalanceLedger latest = impl.getEarningLedgerEntries().get(0);
        // The amount is a double, so -1 prints as "-1.0".
        assertEquals("call voip -1.0", latest.getAction() + " " + latest.getVendor() + " " + latest.getAmount());
    }

    @Test
    public void theDeviceRegistersItsPushTokenAndLogoutUnregistersItAndStopsTheServicesBeforeTheKill()
            throws Exception {
        register("frank@mail.example");
        userService.registerDevice(userService.getLoggedInUser(), "push-token-1", 1, "Acme", "Phone", "build1",
                null);
        // the device's URL is kept for its logout
        String deviceUrlKey = "pref_key_device_url_frank_mail.example@messaging.example";
        assertTrue(AppRun.until(() -> app.getGartaBexAPI().getStorage().getStringValue(deviceUrlKey) != null));
        assertEquals("push-token-1", backend.getDevices().get(0).get("pushToken").getAsString());
        assertTrue(AppRun.until(() -> app.linphoneCallStackService.getLinphoneCallStack() != null));

        // Checked before logout, so the kill seen at the end is caused by the logout.
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        userService.logout();
        awaitEvent("logged out");
        JsonObject device = backend.getDevices().get(0);
        assertFalse(device.has("pushToken"));
        // On logout the backend's device record loses its push token and has push disabled.
        assertFalse(device.get("pushEnabled").getAsBoolean());
        List<String> stopped = new ArrayList<>();
        // The loop drains the queue of stopped services, so each one is read only once.
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            stopped.add(intent.getComponent().getClassName());
        }
        assertTrue(stopped.toString(), stopped.contains(LinphoneCallStackService.class.getName()));
        assertTrue(stopped.toString(), stopped.contains(CallHandlingService.class.getName()));
        assertTrue(AppRun.until(() -> !NPAnalyticsWrapperImpl.isInitialized));
        assertFalse(userService.isLoggedIn());
        // The process kill is checked last, after the services stopped and analytics was shut
        // down.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void aPasswordResetIsAskedForAKnownLoginOnly() throws Exception {
        register("grace@mail.example");
        userService.logout();
        awaitEvent("logged out");

        // A known login gets 200 and an unknown one gets 404, and only the known one is recorded
        // as a reset on the backend.
        assertEquals(200, userService.requestPasswordReset("grace@mail.example"));
        assertEquals(404, userService.requestPasswordReset("nobody@mail.example"));
        assertEquals("[grace@mail.example]", backend.getPasswordResets().toString());
    }

    private void awaitEvent(String event) throws Exception {
        // On timeout the failure message shows every event recorded so far.
        assertTrue(events.toString(), AppRun.until(() -> events.contains(event)));
    }
}
