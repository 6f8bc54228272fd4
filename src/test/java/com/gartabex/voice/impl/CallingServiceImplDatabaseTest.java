/*
 * Runs two CallingServiceImpl phones against a VoipServer, reusing Phone and deliver from
 * CallingServiceImplTest, but stores call logs in real DatabaseImpl instances and reads them back
 * through the database's own queries. Each phone's PhoneContext is named after it, which keeps the
 * two stores apart. The server is started before the phones are built and is stopped after each
 * test.
 */
package com.gartabex.voice.impl;

import static com.gartabex.data.GartaBexCall.CallState.CONNECTED;
import static com.gartabex.data.GartaBexCall.CallState.CONNECTING;
import static com.gartabex.data.GartaBexCall.CallState.INCOMING;
import static com.gartabex.data.GartaBexCall.CallState.INITIATED;
import static com.gartabex.data.GartaBexCall.CallState.INITIATING;
import static com.gartabex.data.GartaBexCall.CallState.TERMINATED;
import static com.gartabex.voice.impl.CallingServiceImplTest.deliver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.gartabex.android.database.DatabaseImpl;
import com.gartabex.data.CallLog;
import com.gartabex.messaging.impl.MessageServiceImplDatabaseTest.PhoneContext;
import com.gartabex.voice.CallingService;
import com.gartabex.voice.impl.CallingServiceImplTest.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import standin.voip.VoipServer;

/**
 * Two phones, each with its own DatabaseImpl (a database file of its own), calling each other.
 */
@RunWith(RobolectricTestRunner.class)
public class CallingServiceImplDatabaseTest {

    private VoipServer server;
    private Phone alice;
    private Phone bob;
    private DatabaseImpl aliceDatabase;
    private DatabaseImpl bobDatabase;

    @Before
    public void setUp() {
        server = VoipServer.start(CallingServiceImplTest.SIP_SERVER);
        Context aliceContext = new PhoneContext(RuntimeEnvironment.getApplication(), "alice");
        Context bobContext = new PhoneContext(RuntimeEnvironment.getApplication(), "bob");
        aliceDatabase = new DatabaseImpl(aliceContext);
        bobDatabase = new DatabaseImpl(bobContext);
        alice = new Phone(aliceContext, "alice", aliceDatabase);
        bob = new Phone(bobContext, "bob", bobDatabase);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void answeredCallLeavesOneCallLogOnEachSide() {
        // Bob answers and ends the call before any main-looper message has run. deliver() then
        // drains the queued listener callbacks, so the state lists are complete only after it.
        alice.service.makeCall(bob.jid, CallingService.CallAddressType.STRING, "call-1");
        bob.service.answerCall(bob.service.getCall("sip:" + alice.jid));
        bob.service.endCall(bob.service.getActiveCall());
        deliver();

        assertEquals(Arrays.asList(INITIATING, INITIATED, CONNECTING, CONNECTED, TERMINATED), alice.states);
        assertEquals(Arrays.asList(INCOMING, CONNECTING, CONNECTED, TERMINATED), bob.states);
        // Each database holds exactly one log, carrying the call id given to makeCall and no call
        // type, which is how an answered call is stored. On Bob's side the conversation id is the
        // caller's JID.
        for (DatabaseImpl database : Arrays.asList(aliceDatabase, bobDatabase)) {
            List<CallLog> logs = database.getCallHistory(null);
            assertEquals(1, logs.size());
            assertEquals("call-1", logs.get(0).getCallId());
            assertNull(logs.get(0).getCallType());
        }
        assertEquals(alice.jid, bobDatabase.getCallHistory(null).get(0).getConversationId());
    }

    @Test
    public void unansweredCallIsAMissedCallLogOnTheCallee() {
        alice.service.makeCall(bob.jid, CallingService.CallAddressType.STRING, "call-2");
        alice.service.endCall(alice.service.getActiveCall());
        deliver();

        // Alice hangs up before Bob answers. Bob's log, read by conversation id both from the
        // database and through the service, is MISSED, while Alice's own log has no type.
        List<CallLog> logs = bobDatabase.getCallHistoryByConversationId(null, alice.jid);
        assertEquals(1, logs.size());
        assertEquals(CallLog.CallType.MISSED, logs.get(0).getCallType());
        assertEquals(CallLog.CallType.MISSED, bob.service.getCallLogsByConversationIdFromDatabase(alice.jid).get(0).getCallType());
        assertNull(aliceDatabase.getCallHistory(null).get(0).getCallType());
    }
}
