/*
 * Starts the app under Robolectric with HostApp as the application and checks what its startup
 * wires together. The checks cover the API object, the call-handling service that shares it, the
 * SDKs it initializes, and an analytics log line. A second start restores a stored login and
 * brings up the call stack. Connectivity broadcasts and an activity's lifecycle are also traced,
 * through listeners registered on the API. Private fields are read through reflection with the
 * field helper, and log lines through ShadowLog.
 */
package com.gartabex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.belbelix.sdk.insights.Insights;
import com.gartabex.android.voice.CallHandlingService;
import com.gartabex.data.User;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.user.AuthenticationListener;
import com.zalnomex.core.GfyCore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import standin.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class GartaBexApplicationTest {

    /**
     * Robolectric builds a fresh application for each test and runs its onCreate before the test
     * body, so every test begins with an already started app.
     */
    private final HostApp app = (HostApp) RuntimeEnvironment.getApplication();
    private BackendServer backend;

    @After
    public void stopBackend() {
        if (backend != null) {
            backend.stop();
        }
    }

    @Test
    public void onCreateBuildsTheApiStartsTheCallServiceAndTheSdksAndLogsTheStart() throws Exception {
        // Runs the work the startup posted to the main looper, so the service start and SDK setup
        // are done before anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();
        GartaBexAPI api = app.getGartaBexAPI();

        assertNotNull(api);
        assertEquals(CallHandlingService.class.getName(),
                shadowOf((Application) app).getNextStartedService().getComponent().getClassName());
        // The service must hold the very same API instance the app exposes, not an equal copy.
        assertSame(api, field(app.callHandlingService, "gartaBexAPI"));
        assertNotNull(GfyCore.getApplicationInfo());
        // Walks two private fields into the Insights singleton; a non-null queue shows the SDK was
        // initialized during startup.
        assertNotNull(field(field(Insights.getInstance(), "holder"), "queue"));
        assertTrue(logged("NPAnalyticsWrapperImpl", "eventName appStart"));
    }

    @Test
    public void aLoggedInUserRestoredFromStorageBringsUpTheCallStack() throws Exception {
        backend = new BackendServer("messaging.example");
        backend.start("https://gartabex-api.example");
        // Leaves a logged-in user in the app's storage, which the next onCreate is expected to
        // restore.
        AppRun.signUp(app, "alice@mail.example");

        // the next start of the app: the stored user is restored and the call stack comes up
        app.onCreate();
        // The listener is registered only after onCreate returns, so it catches a login success
        // that is reported later; any login failure leaves the latch at one and the wait below
        // returns false.
        CountDownLatch restored = new CountDownLatch(1);
        app.getGartaBexAPI().getUserService().registerAuthenticationListener(loggedInListener(restored));
        assertTrue(AppRun.until(() -> restored.getCount() == 0));
        assertTrue(AppRun.until(() -> app.linphoneCallStackService.getLinphoneCallStack() != null));
        // The call stack the service created must be the one the calling service uses.
        assertSame(app.linphoneCallStackService.getLinphoneCallStack(),
                field(app.getGartaBexAPI().getCallingService(), "callStack"));
    }

    @Test
    public void connectivityBroadcastsReachTheApi() throws Exception {
        List<String> calls = new ArrayList<>();
        // Records callbacks in arrival order, so the assertions check both their count and their
        // sequence.
        app.getGartaBexAPI().addNetworkConnectionListener(new GartaBexAPI.NetworkConnectionListener() {
            @Override
            public void networkConnected() {
                calls.add("connected");
            }

            @Override
            public void networkDisconnected() {
                calls.add("disconnected");
            }
        });
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // The first broadcast goes out with Robolectric's default active network, which counts as
        // connected.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Broadcast receivers run on the main looper, so nothing is delivered until it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // With no active network, the next broadcast must be reported as a disconnect.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, calls.size());
        assertEquals("connected", calls.get(0));
        assertEquals("disconnected", calls.get(1));
    }

    @Test
    public void anActivityStartedAndStoppedMovesTheApiToForegroundAndLaterToBackground() throws Exception {
        // A copy-on-write list, because the delayed callback is added from the API's timer thread
        // while this thread reads the list.
        List<String> states = new java.util.concurrent.CopyOnWriteArrayList<>();
        app.getGartaBexAPI().addStateChangeListener(new GartaBexAPI.StateChangeListener() {
            @Override
            public void changedToForeground() {
                states.add("foreground");
            }

            @Override
            public void changedToBackground() {
                states.add("background");
            }

            @Override
            public void changedToForegroundFromDelayed() {
                states.add("foregroundFromDelayed");
            }

            @Override
            public void changedToBackgroundWithDelay() {
                states.add("backgroundWithDelay");
            }
        });
        // setup takes the activity through create, start and resume, which should report the
        // foreground.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        activity.pause().stop();
        // the delayed pass runs on the API's timer, GartaBexApiImpl.STATE_CHANGE_TIMEOUT later
        long deadline = System.currentTimeMillis() + 10000;
        // Polls for up to 10 seconds without idling the looper, since the delayed pass does not
        // run on the main looper.
        while (!states.contains("backgroundWithDelay") && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }

        // The message is the whole recorded list, so a failure shows the actual order of
        // callbacks.
        assertTrue(states.toString(), states.indexOf("foreground") == 0);
        assertTrue(states.toString(), states.indexOf("background") > 0);
        assertTrue(states.toString(), states.indexOf("backgroundWithDelay") > states.indexOf("background"));
    }

    /**
     * True if any log line under the tag begins with the prefix; false when the tag has no lines.
     */
    private static boolean logged(String tag, String start) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(start)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only a login success counts the latch down; every other callback is ignored.
     */
    private static AuthenticationListener loggedInListener(CountDownLatch latch) {
        return new AuthenticationListener() {
            public void onRegistrationSuccess() {
            }

            public void onLoginSuccess(User user, boolean isRegistrationEvent, boolean isRetry) {
                latch.countDown();
            }

            public void onRegistrationFailed(int errorCode, int errorSubCode) {

            }

            public void onLoginFailed(int errorCode, int errorSubCode) {

            }

            public void onLoggedOut(User user, int gartaBexErrorSubCodes) {
            }
        };
    }

    /**
     * Reads a field by name, starting at the object's runtime class and moving up through its
     * superclasses. A declaration in a subclass therefore wins over one of the same name higher
     * up. It throws NoSuchFieldException once the chain passes Object without a match.
     */
    private static Object field(Object target, String name) throws Exception {
        Class<?> type = target.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }
}
