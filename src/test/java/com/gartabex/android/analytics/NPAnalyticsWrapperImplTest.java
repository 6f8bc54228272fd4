/*
 * Drives NPAnalyticsWrapperImpl through init, start, event logging, moves to the background and
 * stop, against an API built from dynamic proxies. The test Application hands out that same API
 * through getGartaBexAPI. The NPAnalyticsManager proxy records every call in managerCalls, so the
 * tests can compare what reached the app's own event queue with what reached Firebase. The
 * wrapper's results arrive asynchronously, so the tests poll with waitFor instead of asserting
 * straight after each call. Before each test, reflection resets the static lastAppStatus.
 */
package com.gartabex.android.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.gartabex.analytics.NPAnalyticsManager;
import com.gartabex.android.GartaBexApplication;
import com.gartabex.configuration.FirebaseConfigService;
import com.gartabex.network.UrlHelper;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.storage.StorageWrapper;
import com.gartabex.user.UserService;
import com.gartabex.util.Logger;
import com.gartabex.android.util.LogCatLogger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(application = NPAnalyticsWrapperImplTest.App.class)
public class NPAnalyticsWrapperImplTest {

    /** The Application with the test's API and none of the app's start-up. */
    public static class App extends GartaBexApplication {
        /**
         * Set by api(...) in each test and null until then.
         */
        GartaBexAPI api;

        @Override
        public GartaBexAPI getGartaBexAPI() {
            return api;
        }

        @Override
        public void onCreate() {
        }
    }

    @Before
    public void logger() throws Exception {
        Logger.initialize(new LogCatLogger());
        // a new process: the last app status is static, and other tests' app starts move it
        java.lang.reflect.Field lastAppStatus = NPAnalyticsWrapperImpl.class.getDeclaredField("lastAppStatus");
        lastAppStatus.setAccessible(true);
        lastAppStatus.set(null, "");
    }

    /**
     * The manager proxy may add entries from a thread other than the test's, so the list is
     * synchronized.
     */
    private final List<String> managerCalls = Collections.synchronizedList(new ArrayList<>());

    /**
     * Builds the API the wrapper is given and also installs it on the test Application, so code
     * that asks the application gets the same instance. Storage answers only the environment. The
     * config service answers every call with the same escaped JSON text holding an api_key. The
     * user service returns null for everything.
     */
    private GartaBexAPI api(UrlHelper.Environments environment) {
        StorageWrapper storage = (StorageWrapper) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {StorageWrapper.class},
                (proxy, method, args) -> method.getName().equals("getEnvironment") ? environment : null);
        FirebaseConfigService config = (FirebaseConfigService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {FirebaseConfigService.class},
                (proxy, method, args) -> "{\\\"api_key\\\":\\\"KEY\\\"}");
        NPAnalyticsManager manager = (NPAnalyticsManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {NPAnalyticsManager.class}, (proxy, method, args) -> {
                    // Records a call as its name plus its first argument, such as "logEvent
                    // appStart", or as the bare name, such as "uploadEvents", for a call without
                    // arguments.
                    managerCalls.add(method.getName() + (args != null ? " " + args[0] : ""));
                    // Returning TRUE for boolean methods keeps the proxy from handing back null
                    // for a primitive return type, which would make the call throw a
                    // NullPointerException.
                    return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                });
        UserService users = (UserService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {UserService.class}, (proxy, method, args) -> null);
        GartaBexAPI api = (GartaBexAPI) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {GartaBexAPI.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getStorage": return storage;
                        case "getFirebaseConfigService": return config;
                        case "getNpAnalyticsManager": return manager;
                        case "getUserService": return users;
                        default: return null;
                    }
                });
        ((App) RuntimeEnvironment.getApplication()).api = api;
        return api;
    }

    /**
     * Makes up to 500 tries 10 ms apart, about five seconds, then asserts the condition so that a
     * timeout fails the test. Unlike the waits in the other tests, it does not run the main
     * looper.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void liveEventsReachFirebaseAndTheHouseQueueAndGoUpInTheBackground() throws Exception {
        FirebaseAnalytics firebase = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication());
        firebase.getLoggedEvents();
        NPAnalyticsWrapperImpl wrapper = new NPAnalyticsWrapperImpl(RuntimeEnvironment.getApplication());
        GartaBexAPI api = api(UrlHelper.Environments.LIVE);
        // The wrapper is initialised and then started, with the same API.
        wrapper.initAllAnalyticsServices(api);
        wrapper.startAllAnalyticsServices(api);
        HashMap<String, String> attributes = new HashMap<>();
        attributes.put("appstate", "freshstart");
        wrapper.buildLogEvent("appStart", attributes);
        List<Bundle> events = new ArrayList<>();
        // addAll returns true only when it added something, so the wait ends on the first poll
        // that drains an event. The second operand keeps the condition true on later checks,
        // including the final assert in waitFor, when nothing new arrives.
        waitFor(() -> events.addAll(firebase.getLoggedEvents()) || !events.isEmpty());
        // the second move to the background logs no second appEnd, but uploads again
        wrapper.changedToBackgroundWithDelay();
        wrapper.changedToBackgroundWithDelay();

        // Four calls are expected: logEvent for appStart, logEvent for appEnd, and one
        // uploadEvents for each move to the background.
        waitFor(() -> managerCalls.size() >= 4);
        assertEquals(managerCalls.toString(), 4, managerCalls.size());
        events.addAll(firebase.getLoggedEvents());
        // Firebase sees the start and a single appEnd.
        assertEquals(2, events.size());
        assertEquals("freshstart", events.get(0).getString("appstate"));
        assertEquals("appEnd", events.get(1).getString("name"));
        List<String> queued = new ArrayList<>();
        for (String call : managerCalls) {
            if (call.startsWith("logEvent")) {
                queued.add(call.substring("logEvent ".length()));
            }
        }
        // The manager queued the same two events in the same order.
        assertEquals(List.of("appStart", "appEnd"), queued);
        assertEquals(2, Collections.frequency(managerCalls, "uploadEvents"));
        wrapper.destroy();
    }

    @Test
    public void qaEnvironmentsReportToFirebaseOnlyAndNothingAfterStop() throws Exception {
        FirebaseAnalytics firebase = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication());
        firebase.getLoggedEvents();
        NPAnalyticsWrapperImpl wrapper = new NPAnalyticsWrapperImpl(RuntimeEnvironment.getApplication());
        // In QA_N1 the manager must receive no calls at all, so events go to Firebase only.
        GartaBexAPI api = api(UrlHelper.Environments.QA_N1);
        wrapper.initAllAnalyticsServices(api);
        wrapper.startAllAnalyticsServices(api);
        wrapper.buildLogEvent("login", new HashMap<>());
        // After stop, neither a new event nor the end of a timed event may reach Firebase.
        wrapper.stopAllAnalyticsServices();
        wrapper.buildLogEvent("afterStop", new HashMap<>());
        wrapper.endTimedLogEvent("sync");

        List<Bundle> events = new ArrayList<>();
        waitFor(() -> {
            events.addAll(firebase.getLoggedEvents());
            return !events.isEmpty();
        });
        // Waits another 100 ms after the first event, so a late event has time to arrive before
        // the final count.
        Thread.sleep(100);
        events.addAll(firebase.getLoggedEvents());
        assertEquals(1, events.size());
        assertEquals("login", events.get(0).getString("name"));
        assertTrue(managerCalls.toString(), managerCalls.isEmpty());
        wrapper.destroy();
    }
}
