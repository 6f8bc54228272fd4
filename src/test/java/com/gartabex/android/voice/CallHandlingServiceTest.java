/*
 * Checks that removing the app's task ends a live call. Two call stacks register on a local SIP
 * server, and CallHandlingService reaches one of them only through the dynamic proxies of the API
 * and calling service built in api(). The first phone calls the second and the main looper is
 * idled so posted work runs. The test then checks the audio mode, the far side's call state and
 * whether the service stopped itself.
 */
package com.gartabex.android.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.gartabex.data.GartaBexCall;
import com.gartabex.handler.BaseCallingServiceHandler;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.voice.CallStackWrapper;
import com.gartabex.voice.CallingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;

import standin.voip.VoipServer;

@RunWith(RobolectricTestRunner.class)
public class CallHandlingServiceTest {

    private final VoipServer server = VoipServer.start(LinphoneCallStackTest.EAST);
    /**
     * The proxy sets this when the service calls addCallingListener, and the stack listener in
     * api() reads it at each state change. The test makes its calls only after setupService, by
     * which point a listener is expected here.
     */
    private BaseCallingServiceHandler handler;

    @After
    public void tearDown() {
        server.stop();
    }

    /** A calling service over one call stack: it hands the stack's call states to its listener. */
    private GartaBexAPI api(LinphoneCallStackTest.Phone phone) {
        phone.stack.addCallStackListener(new CallStackWrapper.CallStackListener() {
            public void setupFinished() {}

            public void failedRegistering(String remoteURI) {}

            public void callStateChanged(GartaBexCall call) {
                handler.callStateChanged(call);
            }
        });
        // Only three methods are routed. Every other one returns null, as does getCall for any
        // address other than the phone's current other party.
        CallingService calling = (CallingService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {CallingService.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "addCallingListener":
                            handler = (BaseCallingServiceHandler) args[0];
                            return null;
                        case "getCall":
                            return args[0].equals(phone.call.getOtherPartyAddress()) ? phone.call : null;
                        case "endCall":
                            // Ending a call goes to the phone's own stack, so the hang-up travels
                            // through the SIP server to the other phone.
                            phone.stack.terminateCall((GartaBexCall) args[0]);
                            return null;
                        default:
                            return null;
                    }
                });
        return (GartaBexAPI) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {GartaBexAPI.class},
                (proxy, method, args) -> method.getName().equals("getCallingService") ? calling : null);
    }

    @Test
    public void taskRemovedEndsTheLiveCall() {
        LinphoneCallStackTest.Phone alice = new LinphoneCallStackTest.Phone("sip:alice@" + LinphoneCallStackTest.EAST);
        LinphoneCallStackTest.Phone bob = new LinphoneCallStackTest.Phone("sip:bob@" + LinphoneCallStackTest.EAST);
        CallHandlingService service = Robolectric.buildService(CallHandlingService.class).create().get();
        service.setupService(api(alice), Looper.getMainLooper());

        alice.stack.makeTheDamnCall("bob", "call-4", null);
        bob.stack.answerCall(bob.call, "bob", null);
        // Runs whatever the service posted to the main looper, so the audio mode is read only
        // after the connected state has been handled.
        shadowOf(Looper.getMainLooper()).idle();
        AudioManager audio = (AudioManager) service.getSystemService(AudioManager.class);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

        service.onTaskRemoved(new Intent());
        shadowOf(Looper.getMainLooper()).idle();

        // This is checked on bob's side: it only turns TERMINATED if alice's call was ended
        // through the server.
        assertEquals(GartaBexCall.CallState.TERMINATED, bob.call.getCallState());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
