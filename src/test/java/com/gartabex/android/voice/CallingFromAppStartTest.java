/*
 * Exercises the calling flow of the whole app against a local backend and SIP server. Before each
 * test alice signs up and her call stack registers, and a second stack, Bob, takes the other side.
 * Each test drives a call from one side, then idles the main looper or polls with waitFor until
 * posted work has run. It then checks call states, the in-call, missed and warning notifications,
 * the call logs and the call screen.
 */
package com.gartabex.android.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.gartabex.android.AppRun;
import com.gartabex.android.HostApp;
import com.gartabex.android.R;
import com.gartabex.android.activity.DialerActivity;
import com.gartabex.android.activity.InCallActivity;
import com.gartabex.android.notification.CustomCountDown;
import com.gartabex.android.notification.NotificationHandler;
import com.gartabex.android.services.BackgroundCallingService;
import com.gartabex.data.CallLog;
import com.gartabex.data.GartaBexCall;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.voice.CallStackWrapper;
import com.gartabex.voice.CallingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.backend.BackendServer;
import standin.voip.VoipServer;

/**
 * Calls of the app as it starts on a device: the user logs in, the call stack comes up through
 * LinphoneCallStackService, and the other party is a second call stack on the same SIP server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class CallingFromAppStartTest {

    private static final String BOB = "sip:bob@messaging.example";

    private final HostApp app = (HostApp) RuntimeEnvironment.getApplication();
    private BackendServer backend;
    private VoipServer sipServer;
    private GartaBexAPI api;
    private NotificationManager notifications;
    private Bob bob;

    /** The other party: a call stack of its own on the SIP server, with the last call it saw. */
    private static class Bob implements CallStackWrapper.CallStackListener {
        final LinphoneCallStack stack;
        GartaBexCall call;

        Bob(HostApp app) {
            stack = new LinphoneCallStack(app, app.getUrlHelper());
            stack.addCallStackListener(this);
            stack.initializeCallStack(BOB, null);
        }

        public void setupFinished() {
        }

        public void failedRegistering(String remoteURI) {
        }

        public void callStateChanged(GartaBexCall call) {
            this.call = call;
        }
    }

    @Before
    public void logIn() throws Exception {
        // NotificationHandler is a static singleton: one that an earlier test's app made holds
        // that app, so this app starts again with a handler of its own
        if (field(NotificationHandler.getInstance(null, null, null), "context") != app) {
            // Clearing the private static instance lets app.onCreate below build a new handler
            // bound to this app. The check above reads the current instance by passing null
            // arguments, and it relies on one already existing, since field() calls getClass() on
            // it.
            Field instance = NotificationHandler.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
            app.onCreate();
        }
        // The server listens on the west address that the app's UrlHelper reports; Bob's stack
        // gets its servers through the same UrlHelper.
        sipServer = VoipServer.start(app.getUrlHelper().getWestHemSipServer());
        backend = new BackendServer("messaging.example");
        backend.start("https://gartabex-api.example");
        api = app.getGartaBexAPI();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        AppRun.signUp(app, "alice@mail.example");
        // the call stack the app's LinphoneCallStackService hands over registers the persona
        assertTrue(waitFor(() -> sipServer.find(aliceSip()) != null));
        bob = new Bob(app);
    }

    @After
    public void stop() {
        backend.stop();
        sipServer.stop();
    }

    /**
     * Alice's SIP URI is her persona's JID address with a sip: prefix, so it is only available
     * after sign-up.
     */
    private String aliceSip() {
        return "sip:" + api.getUserService().getLoggedInUser().getCurrentPersona().getJidContactMethod().getAddress();
    }

    @Test
    public void outgoingCallRingsIsAnsweredShowsItsTimerAndEndsWithACallLog() throws Exception {
        // The callee is given as a plain string address, and the id call-1 comes back as the call
        // log's id at the end.
        api.getCallingService().makeCall("bob@messaging.example", CallingService.CallAddressType.STRING, "call-1");
        idle();
        // bob.call is set by Bob's listener, so INCOMING here means the call reached his stack
        // through the server during idle().
        assertEquals(GartaBexCall.CallState.INCOMING, bob.call.getCallState());
        assertEquals(app.getString(R.string.notification_dialing), text(inCall()));

        bob.stack.answerCall(bob.call, BOB, null);
        idle();
        assertEquals(GartaBexCall.CallState.CONNECTED, api.getCallingService().getActiveCall().getCallState());
        // "0:00", then the timer's ticks: the time since the call started
        assertTrue(text(inCall()).matches("\\d+:\\d\\d"));
        // Reads a private field of the notification handler: once the call connects, the test
        // expects it to hold a CustomCountDown.
        assertTrue(field(api.getNotificationHandler(), "countDownTimer") instanceof CustomCountDown);

        api.getCallingService().endCall(api.getCallingService().getActiveCall());
        idle();
        assertEquals(GartaBexCall.CallState.TERMINATED, bob.call.getCallState());
        assertNull(inCall());
        // Entry 0 is read as this test's only call; an outgoing call's log is expected to carry no
        // call type.
        CallLog log = api.getCallingService().getCallLogHistory().get(0);
        assertEquals("call-1", log.getCallId());
        assertNull(log.getCallType());
    }

    @Test
    public void incomingCallInTheBackgroundRingsWithDeclineAndAccept() throws Exception {
        bob.stack.makeTheDamnCall(aliceSip(), "call-2", null);
        idle();
        Notification ringing = inCall();
        assertEquals(app.getString(R.string.notification_ringing), text(ringing));
        // The action order matters: runService below takes decline as actions[0] and accept as
        // actions[1].
        assertEquals(app.getString(R.string.incoming_call_reject_string), ringing.actions[0].title.toString());
        assertEquals(app.getString(R.string.incoming_call_accept_string), ringing.actions[1].title.toString());

        // The decline reaches Bob's side through the server, so the test polls with waitFor
        // instead of relying on a single idle.
        runService(ringing.actions[0]);
        assertTrue(waitFor(() -> bob.call.getCallState() == GartaBexCall.CallState.TERMINATED));
        idle();
        assertNull(inCall());
        // A declined call is expected not to be logged as missed.
        assertTrue(api.getCallingService().getMissedCallLogHistory().isEmpty());

        bob.stack.makeTheDamnCall(aliceSip(), "call-3", null);
        idle();
        ServiceController<BackgroundCallingService> accept = runService(inCall().actions[1]);
        assertTrue(waitFor(() -> bob.call.getCallState() == GartaBexCall.CallState.CONNECTED));
        // A one-element array lets the lambda below, which may only capture effectively final
        // locals, hand back the intent it found.
        Intent[] callScreen = new Intent[1];
        assertTrue(waitFor(() -> (callScreen[0] = shadowOf(app).getNextStartedActivity()) != null));
        assertEquals(InCallActivity.class.getName(), callScreen[0].getComponent().getClassName());
        assertEquals(BOB, callScreen[0].getStringExtra(InCallActivity.EXTRA_CALL_ADDRESS));
        // the intent handled, the platform ends the service; the call's timer keeps ticking
        accept.destroy();
        // Sleeping over a second of real time and advancing the main looper's clock by a second
        // both put the call past its first second. So the notification text has moved on from 0:00
        // even with the service gone.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotEquals("0:00", text(inCall()));
    }

    @Test
    public void incomingCallInTheForegroundOpensTheCallScreen() throws Exception {
        // Setting up a bare Activity is how this test puts the app in the foreground. The
        // started-activity queue is then cleared, so the next intent read is the call screen.
        Robolectric.buildActivity(Activity.class).setup();
        shadowOf(app).clearNextStartedActivities();

        bob.stack.makeTheDamnCall(aliceSip(), "call-4", null);
        idle();

        Intent callScreen = shadowOf(app).getNextStartedActivity();
        assertEquals(InCallActivity.class.getName(), callScreen.getComponent().getClassName());
        assertEquals("INCOMING_CALL", callScreen.getStringExtra(InCallActivity.EXTRA_CALL_KIND));
        assertNull(inCall());
        InCallActivity screen = Robolectric.buildActivity(InCallActivity.class, callScreen).setup().get();
        // button() finds Accept by its label among the top-level views of the screen's layout.
        button(screen, R.string.incoming_call_accept_string).performClick();
        idle();
        assertEquals(GartaBexCall.CallState.CONNECTED, bob.call.getCallState());
        assertEquals(View.GONE, button(screen, R.string.incoming_call_accept_string).getVisibility());
        assertFalse(screen.isFinishing());
        bob.stack.terminateCall(bob.call);
        idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void unansweredIncomingCallBecomesAMissedCall() throws Exception {
        bob.stack.makeTheDamnCall(aliceSip(), "call-5", null);
        // Bob hangs up before anything is idled, so alice never answers and the call ends while
        // still ringing.
        bob.stack.terminateCall(bob.call);
        idle();

        assertNull(inCall());
        assertEquals("call-5", api.getCallingService().getMissedCallLogHistory().get(0).getCallId());
        Notification missed = shadowOf(notifications).getNotification(NotificationHandler.MISSED_CALL);
        assertNotNull(missed);
        assertEquals(app.getString(R.string.call_notification), missed.actions[0].title.toString());
        // The call-back action's PendingIntent hands the dialer the bare address, without the sip:
        // prefix.
        assertEquals("bob@messaging.example", shadowOf(missed.actions[0].actionIntent).getSavedIntent()
                .getStringExtra(DialerActivity.INTENT_ADDRESS_TO_CALL));
        assertEquals(app.getString(R.string.notification_message), missed.actions[1].title.toString());
    }

    @Test
    public void aCallThatLosesTheNetworkWarnsAndRemovingTheTaskEndsIt() throws Exception {
        api.getCallingService().makeCall("bob@messaging.example", CallingService.CallAddressType.STRING, "call-6");
        bob.stack.answerCall(bob.call, BOB, null);
        idle();

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network together with a CONNECTIVITY_ACTION broadcast makes the device
        // look offline mid-call.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // The warning is looked up under the FAILED_INCOMING_CALL_NOTIFICATION id, and its text
        // names the other party's address.
        Notification warning = shadowOf(notifications).getNotification(NotificationHandler.FAILED_INCOMING_CALL_NOTIFICATION);
        assertEquals(app.getString(R.string.low_internet_connection_call, "bob@messaging.example"), text(warning));

        // Task removal is passed a null intent here, and the test expects the service to end the
        // call anyway and leave no call in the calling service.
        app.callHandlingService.onTaskRemoved(null);
        idle();
        assertEquals(GartaBexCall.CallState.TERMINATED, bob.call.getCallState());
        assertEquals(0, api.getCallingService().getCallSize());
    }

    @Test
    public void withoutTheCallingPermissionsACallShowsNoNotification() throws Exception {
        // Only RECORD_AUDIO is denied: the call still arrives, but no in-call notification is
        // posted.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);

        bob.stack.makeTheDamnCall(aliceSip(), "call-7", null);
        idle();

        assertEquals(GartaBexCall.CallState.INCOMING, api.getCallingService().getCall(BOB).getCallState());
        assertNull(inCall());
    }

    /** The call screen's button with this label. */
    private static View button(Activity screen, int label) {
        // Takes the first child of the content frame, which is the layout root, and scans only its
        // direct children, so a button nested deeper is never found.
        ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof Button && ((Button) child).getText().toString().equals(screen.getString(label))) {
                return child;
            }
        }
        throw new AssertionError("no button " + screen.getString(label));
    }

    /** Runs the service a notification action starts, as the platform would. */
    private static ServiceController<BackgroundCallingService> runService(Notification.Action action) {
        // This is the intent the PendingIntent would deliver. Starting the service with it
        // directly mimics the platform firing the action, with no flags and start id 1 after
        // onCreate.
        Intent intent = shadowOf(action.actionIntent).getSavedIntent();
        return Robolectric.buildService(BackgroundCallingService.class, intent).create().startCommand(0, 1);
    }

    private Notification inCall() {
        return shadowOf(notifications).getNotification(NotificationHandler.IN_CALL_NOTIFICATION);
    }

    private static String text(Notification notification) {
        assertNotNull(notification);
        CharSequence text = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
        return text == null ? null : text.toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits while the main looper runs what the app posts to it. */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 20 seconds of real time, idling the main looper and sleeping 20 ms
        // between checks. This covers results that one idle() may not yet show, such as state
        // changes coming back through the SIP server.
        long deadline = System.currentTimeMillis() + 20000;
        boolean met;
        while (!(met = condition.getAsBoolean()) && System.currentTimeMillis() < deadline) {
            idle();
            Thread.sleep(20);
        }
        // Returns the last check: true as soon as the condition holds, even on the first check
        // with no idling at all, or false once the deadline passes first.
        return met;
    }

    private static Object field(Object target, String name) throws Exception {
        // getDeclaredField looks only at the target's own class, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
