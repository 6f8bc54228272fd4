/*
 * Runs two CallingServiceImpl phones, alice and bob, each on its own LinphoneCallStack, against a
 * VoipServer at SIP_SERVER. The tests check the call states each listener sees, the logs saved,
 * the notifications requested and the errors reported. Collaborators are dynamic proxies built by
 * proxy(), whose handlers record into the Phone's lists. Listener callbacks are posted to the main
 * looper, so each test calls deliver() before reading states or errors.
 * CallingServiceImplDatabaseTest reuses Phone, proxy, deliver and SIP_SERVER.
 */
package com.gartabex.voice.impl;

import static com.gartabex.data.GartaBexCall.CallState.CONNECTED;
import static com.gartabex.data.GartaBexCall.CallState.CONNECTING;
import static com.gartabex.data.GartaBexCall.CallState.INCOMING;
import static com.gartabex.data.GartaBexCall.CallState.INITIATED;
import static com.gartabex.data.GartaBexCall.CallState.INITIATING;
import static com.gartabex.data.GartaBexCall.CallState.TERMINATED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.gartabex.android.voice.LinphoneCallStack;
import com.gartabex.data.CallLog;
import com.gartabex.data.GartaBexCall;
import com.gartabex.data.Persona;
import com.gartabex.data.User;
import com.gartabex.data.impl.PersonaImpl;
import com.gartabex.database.DatabaseWrapper;
import com.gartabex.handler.BaseCallingServiceHandler;
import com.gartabex.network.UrlHelper;
import com.gartabex.notification.NotificationHandlerWrapper;
import com.gartabex.storage.StorageWrapper;
import com.gartabex.user.BlockingService;
import com.gartabex.user.UserService;
import com.gartabex.voice.CallingService;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import standin.voip.VoipServer;

@RunWith(RobolectricTestRunner.class)
public class CallingServiceImplTest {

    /**
     * Used both to start the VoipServer and as every Phone's getWestHemSipServer answer, so the
     * stacks reach that server.
     */
    static final String SIP_SERVER = "sip-west.example:5060";

    /**
     * One phone: a CallingServiceImpl on its own LinphoneCallStack, logged in as name@xmpp.example,
     * with a calling listener on the main looper. The database is the one given, or (null) one
     * that records the call logs it is asked to save.
     */
    static class Phone {
        final String jid;
        final LinphoneCallStack stack;
        final CallingServiceImpl service;
        /**
         * Every CallState the listener received, in delivery order.
         */
        final List<GartaBexCall.CallState> states = new ArrayList<>();
        /**
         * Codes passed to onCallingError, in order.
         */
        final List<Integer> errors = new ArrayList<>();
        /**
         * Logs saved through the proxy database. It stays empty when a real database is given.
         */
        final List<CallLog> savedLogs = new ArrayList<>();
        /**
         * Names of the NotificationHandlerWrapper methods called, in call order. Arguments are not
         * kept.
         */
        final List<String> notifications = new ArrayList<>();
        /**
         * isBlocked answers true only for a first argument found in this list.
         */
        final List<String> blocked = new ArrayList<>();
        /**
         * getTicket returns this only when asked for the phone's own JID. Setting it to null makes
         * getTicket return null.
         */
        String ticket = "ST-1";
        /**
         * The call object from the latest state change.
         */
        GartaBexCall call;

        Phone(Context context, String name, DatabaseWrapper database) {
            jid = name + "@xmpp.example";
            // Only getWestHemSipServer answers. Every other UrlHelper method returns null.
            stack = new LinphoneCallStack(context, proxy(UrlHelper.class, (proxy, method, args) ->
                    method.getName().equals("getWestHemSipServer") ? SIP_SERVER : null));
            // Persona fields are deserialized as PersonaImpl, so currentPersona carries the
            // phone's JID. The ids come from the name, for example u-alice and p-alice.
            final User user = new GsonBuilder().registerTypeAdapter(Persona.class, (JsonDeserializer<Persona>)
                    (json, type, c) -> c.deserialize(json, PersonaImpl.class)).create().fromJson(
                    "{userId: 'u-" + name + "', currentPersona: {id: 'p-" + name + "', jid: '" + jid + "'}}", User.class);
            UserService users = proxy(UserService.class, (proxy, method, args) ->
                    method.getName().equals("getLoggedInUser") ? user : method.getName().equals("isLoggedIn") ? true : null);
            StorageWrapper storage = proxy(StorageWrapper.class, (proxy, method, args) ->
                    method.getName().equals("getTicket") && jid.equals(args[0]) ? ticket : null);
            // With a null database argument, saveCallLog appends to savedLogs and reports success.
            // Every other method answers null, or false or 0 through proxy().
            DatabaseWrapper db = database != null ? database : proxy(DatabaseWrapper.class, (proxy, method, args) -> {
                if (method.getName().equals("saveCallLog")) {
                    savedLogs.add((CallLog) args[0]);
                    return true;
                }
                return null;
            });
            NotificationHandlerWrapper notificationHandler = proxy(NotificationHandlerWrapper.class, (proxy, method, args) -> {
                notifications.add(method.getName());
                return null;
            });
            // Null arguments leave the remaining collaborators out, and each phone gets a
            // single-thread executor of its own.
            service = new CallingServiceImpl(db, users, null, null, null, storage, Executors.newSingleThreadExecutor(),
                    null, notificationHandler, proxy(BlockingService.class, (proxy, method, args) ->
                            method.getName().equals("isBlocked") && blocked.contains(args[0])));
            // The listener is bound to the main looper, so its callbacks run only when that looper
            // is idled by deliver().
            service.addCallingListener(new BaseCallingServiceHandler(Looper.getMainLooper()) {
                @Override
                protected void onCallStateChanged(GartaBexCall changed, GartaBexCall.CallState state) {
                    call = changed;
                    states.add(state);
                }

                @Override
                protected void onCallingError(int errorCode) {
                    errors.add(errorCode);
                }
            });
            // The stack is set before setup() is called, and both happen in the constructor, so a
            // Phone can place calls as soon as it exists.
            service.setCallStack(stack);
            service.setup();
        }
    }

    /**
     * Wraps a handler in a proxy for one interface and turns a null answer into false for boolean
     * methods and 0 for int methods. Proxy throws NullPointerException when a handler returns null
     * for a primitive return type. Other primitive return types are passed through unchanged.
     */
    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            Object answer = handler.invoke(proxy, method, args);
            if (answer == null && method.getReturnType() == boolean.class) {
                return false;
            }
            return answer == null && method.getReturnType() == int.class ? 0 : answer;
        });
    }

    /**
     * Runs every message queued on the Robolectric main looper, which is where onCallStateChanged
     * and onCallingError are delivered.
     */
    static void deliver() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private VoipServer server;
    private Phone alice;
    private Phone bob;

    @Before
    public void setUp() {
        server = VoipServer.start(SIP_SERVER);
        alice = new Phone(RuntimeEnvironment.getApplication(), "alice", null);
        bob = new Phone(RuntimeEnvironment.getApplication(), "bob", null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void answeredCallReachesBothSidesListenersInOrderAndLeavesOneLogEach() {
        // After the first deliver(), alice has reached CONNECTING and bob only INCOMING. Bob holds
        // the ringing call under "sip:" plus alice's JID and has asked for the static call
        // notification.
        alice.service.makeCall(bob.jid, CallingService.CallAddressType.STRING, "call-1");
        deliver();
        assertEquals(Arrays.asList(INITIATING, INITIATED, CONNECTING), alice.states);
        assertEquals(Arrays.asList(INCOMING), bob.states);
        GartaBexCall ringing = bob.service.getCall("sip:" + alice.jid);
        assertTrue(ringing.isIncomingCall());
        assertTrue(bob.notifications.contains("createStaticCallNotification"));

        // Bob answers and alice hangs up. Each side then ends in CONNECTED and TERMINATED and has
        // saved one untyped log for call-1, with the other side's JID as conversation id. Each
        // holds no calls and has removed the static notification.
        bob.service.answerCall(ringing);
        alice.service.endCall(alice.service.getActiveCall());
        deliver();

        assertEquals(Arrays.asList(INITIATING, INITIATED, CONNECTING, CONNECTED, TERMINATED), alice.states);
        assertEquals(Arrays.asList(INCOMING, CONNECTING, CONNECTED, TERMINATED), bob.states);
        for (Phone phone : Arrays.asList(alice, bob)) {
            assertEquals(1, phone.savedLogs.size());
            assertEquals("call-1", phone.savedLogs.get(0).getCallId());
            assertNull(phone.savedLogs.get(0).getCallType());
            assertEquals(0, phone.service.getCallSize());
            assertTrue(phone.notifications.contains("removeStaticCallNotification"));
        }
        assertEquals(alice.jid, bob.savedLogs.get(0).getConversationId());
        assertEquals(bob.jid, alice.savedLogs.get(0).getConversationId());
    }

    @Test
    public void unansweredCallIsMissedOnTheCalleeOnly() {
        // Alice ends the call while it is ringing, so bob goes from INCOMING straight to
        // TERMINATED. Bob saves a MISSED log, asks for a missed-call notification and has one
        // entry in getMissedCallLogHistory, while alice's log stays untyped.
        alice.service.makeCall(bob.jid, CallingService.CallAddressType.STRING, "call-2");
        alice.service.endCall(alice.service.getActiveCall());
        deliver();

        assertEquals(Arrays.asList(INCOMING, TERMINATED), bob.states);
        assertEquals(CallLog.CallType.MISSED, bob.savedLogs.get(0).getCallType());
        assertTrue(bob.notifications.contains("createMissedCallNotification"));
        assertEquals(1, bob.service.getMissedCallLogHistory().size());
        assertNull(alice.savedLogs.get(0).getCallType());
        assertTrue(alice.service.getMissedCallLogHistory().isEmpty());
    }

    @Test
    public void declinedCallIsNotMissed() {
        // Declining gives bob the same INCOMING, TERMINATED sequence as an unanswered call, yet
        // the log has no type and no missed-call notification is made.
        alice.service.makeCall(bob.jid, CallingService.CallAddressType.STRING, "call-3");
        bob.service.declineCall(bob.service.getCall("sip:" + alice.jid));
        deliver();

        assertEquals(Arrays.asList(INCOMING, TERMINATED), bob.states);
        assertNull(bob.savedLogs.get(0).getCallType());
        assertTrue(!bob.notifications.contains("createMissedCallNotification"));
    }

    @Test
    public void aCallFromABlockedContactIsDeclinedWithoutRinging() {
        // With alice in bob's blocked list, bob still reports INCOMING then TERMINATED but never
        // creates the static call notification, and alice's last state is TERMINATED.
        bob.blocked.add(alice.jid);
        alice.service.makeCall(bob.jid, CallingService.CallAddressType.STRING, "call-5");
        deliver();

        assertEquals(Arrays.asList(INCOMING, TERMINATED), bob.states);
        assertTrue(bob.notifications.toString(), !bob.notifications.contains("createStaticCallNotification"));
        assertEquals(TERMINATED, alice.states.get(alice.states.size() - 1));
    }

    @Test
    public void callsThatCannotGoOutReportTheirError() {
        // All three calls fail before any state change. "555" gives MAKE_CALL_ERROR_INVALID_PSTN
        // and the +1 415 number gives MAKE_CALL_ERROR_TPTN_ALLOCATION_FAILURE. Clearing the ticket
        // then makes the call to bob report MAKE_CALL_ERROR_MISSING_TICKET, and the errors must
        // arrive in that order.
        alice.service.makeCall("555", CallingService.CallAddressType.OUT_OF_NETWORK_STRING, "call-4");
        alice.service.makeCall("+1 415 555 0100", CallingService.CallAddressType.OUT_OF_NETWORK_STRING, "call-5");
        alice.ticket = null;
        alice.service.makeCall(bob.jid, CallingService.CallAddressType.STRING, "call-6");
        deliver();

        assertEquals(Arrays.asList(CallingService.MAKE_CALL_ERROR_INVALID_PSTN,
                CallingService.MAKE_CALL_ERROR_TPTN_ALLOCATION_FAILURE, CallingService.MAKE_CALL_ERROR_MISSING_TICKET),
                alice.errors);
        assertTrue(alice.states.isEmpty());
        assertTrue(bob.states.isEmpty());
    }
}
