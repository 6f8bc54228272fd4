/*
 * Drives pairs of call stacks against a local SIP server at EAST and checks the call states each
 * side's listener is told, in order. Each Phone registers when it is constructed and records every
 * state it receives. The tests assert right after each stack call with no looper idling, so they
 * rely on the states being reported by the time that call returns.
 */
package com.gartabex.android.voice;

import static com.gartabex.data.GartaBexCall.CallState.CONNECTED;
import static com.gartabex.data.GartaBexCall.CallState.CONNECTING;
import static com.gartabex.data.GartaBexCall.CallState.INCOMING;
import static com.gartabex.data.GartaBexCall.CallState.INITIATED;
import static com.gartabex.data.GartaBexCall.CallState.INITIATING;
import static com.gartabex.data.GartaBexCall.CallState.TERMINATED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gartabex.data.GartaBexCall;
import com.gartabex.network.UrlHelper;
import com.gartabex.voice.CallStackWrapper;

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

import standin.voip.VoipServer;

@RunWith(RobolectricTestRunner.class)
public class LinphoneCallStackTest {

    /**
     * Host and port pairs handed out by sipServers(); no server is ever started at WEST.
     */
    static final String WEST = "sip-west.example:5060";
    static final String EAST = "sip-east.example:5060";

    /** A call stack's listener side: the states it was told, the last call, the setup result. */
    static class Phone implements CallStackWrapper.CallStackListener {
        final LinphoneCallStack stack = new LinphoneCallStack(RuntimeEnvironment.getApplication(), sipServers());
        /**
         * Every state the listener was told, in order, so a test can compare the whole sequence at
         * once.
         */
        final List<GartaBexCall.CallState> states = new ArrayList<>();
        GartaBexCall call;
        /**
         * Null until setup reports back: "ok" on success, or "failed " plus the URI when
         * registering fails.
         */
        String registration;

        Phone(String identity) {
            stack.addCallStackListener(this);
            stack.initializeCallStack(identity, null);
        }

        public void setupFinished() {
            registration = "ok";
        }

        public void failedRegistering(String remoteURI) {
            registration = "failed " + remoteURI;
        }

        public void callStateChanged(GartaBexCall call) {
            this.call = call;
            states.add(call.getCallState());
        }
    }

    static UrlHelper sipServers() {
        // Answers only the two server getters; every other UrlHelper method returns null.
        return (UrlHelper) Proxy.newProxyInstance(UrlHelper.class.getClassLoader(), new Class<?>[] {UrlHelper.class},
                (proxy, method, args) -> method.getName().equals("getWestHemSipServer") ? WEST
                        : method.getName().equals("getEastHemSipServer") ? EAST : null);
    }

    private VoipServer server;

    @Before
    public void setUp() {
        server = VoipServer.start(EAST); // the west server is down: registration falls back to the east one
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void callRingsConnectsCarriesDtmfAndEndsOnBothSides() {
        Phone alice = new Phone("sip:alice@" + EAST);
        Phone bob = new Phone("sip:bob@" + EAST);
        assertEquals("ok", bob.registration);

        // The callee is the bare user name bob, yet bob's side sees alice's full URI and the same
        // call id.
        alice.stack.makeTheDamnCall("bob", "call-1", null);
        assertEquals(Arrays.asList(INITIATING, INITIATED, CONNECTING), alice.states);
        assertEquals(Arrays.asList(INCOMING), bob.states);
        assertTrue(bob.call.isIncomingCall());
        assertEquals("sip:alice@" + EAST, bob.call.getOtherPartyAddress());
        assertEquals("call-1", bob.stack.getCallID());

        bob.stack.answerCall(bob.call, "bob", null);
        assertEquals(CONNECTED, alice.call.getCallState());
        assertEquals(Arrays.asList(INCOMING, CONNECTING, CONNECTED), bob.states);

        alice.stack.setMuted(true);
        alice.stack.sendDTMF('5');
        alice.stack.sendDTMF('#');
        assertTrue(alice.stack.isMicMuted());
        assertFalse(bob.stack.isMicMuted());
        // The digits are read from the server's record of bob's first call, in the order they were
        // sent: '5' then '#' gives "5#".
        assertEquals("5#", server.find("bob").getCalls().get(0).getDtmfReceived());

        bob.stack.terminateCall(bob.call);
        // Bob hanging up appends TERMINATED to alice's list right after CONNECTED.
        assertEquals(Arrays.asList(INITIATING, INITIATED, CONNECTING, CONNECTED, TERMINATED), alice.states);
        assertEquals(TERMINATED, bob.call.getCallState());
        assertFalse(alice.stack.isActiveCall());
        assertFalse(bob.stack.isActiveCall());
    }

    @Test
    public void declinedCallEndsBothSidesWithoutConnecting() {
        Phone alice = new Phone("sip:alice@" + EAST);
        Phone bob = new Phone("sip:bob@" + EAST);

        alice.stack.makeTheDamnCall("bob", "call-2", null);
        bob.stack.declineCall(bob.call);

        // Alice's list has no CONNECTED: a declined call goes from CONNECTING straight to
        // TERMINATED.
        assertEquals(Arrays.asList(INITIATING, INITIATED, CONNECTING, TERMINATED), alice.states);
        assertEquals(Arrays.asList(INCOMING, TERMINATED), bob.states);
    }

    @Test
    public void withoutRegistrationNoCallGoesOut() {
        // With the east server stopped as well, neither server answers, so registration fails and
        // reports alice's own identity.
        server.stop();
        Phone alice = new Phone("sip:alice@" + EAST);
        assertEquals("failed sip:alice@" + EAST, alice.registration);

        alice.stack.makeTheDamnCall("bob", "call-3", null);
        // Without registration the call ends right after INITIATING and never reaches INITIATED.
        assertEquals(Arrays.asList(INITIATING, TERMINATED), alice.states);

        // Reassigning the field lets tearDown stop this new server; networkConnected then makes
        // the stack register again.
        server = VoipServer.start(EAST);
        alice.stack.networkConnected();
        assertEquals("ok", alice.registration);
    }
}
