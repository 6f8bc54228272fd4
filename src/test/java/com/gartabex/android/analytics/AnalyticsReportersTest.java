/*
 * Checks each analytics reporter on its own by calling buildLogEvent and then reading back what
 * the matching library class recorded. Those records are Flurry's log lines, Firebase's logged
 * events, the Google Analytics tracker's sent hits, Tapjoy's tracked events, and Adjust's
 * configuration and sent events. Several tests call the read-back method once before acting,
 * because the later assertions expect it to return only events logged since the previous call.
 * Reporters that need the app's API get one from api, built from nested dynamic proxies that
 * answer only the environment lookup.
 */
package com.gartabex.android.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.tapjoy.Tapjoy;
import com.gartabex.network.UrlHelper;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.storage.StorageWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsReportersTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a one-entry attribute map for buildLogEvent.
     */
    private static HashMap<String, String> attributes(String key, String value) {
        HashMap<String, String> attributes = new HashMap<>();
        attributes.put(key, value);
        return attributes;
    }

    @Test
    public void flurryLogsEventsOfItsSessionAndTheDurationOfAnEndedOne() {
        // This is a static flag, so it stays set for any later test in the same process.
        ExtendedFlurryAgent.isDebug = true;
        // The configuration holds only an api_key.
        FlurryAnalyticsReporter reporter = new FlurryAnalyticsReporter(context,
                ExtendedFlurryAgent.FlurryAnalyticsConfig.fromJson("{\"api_key\":\"KEY\"}"));
        reporter.start(null);
        reporter.buildLogEvent("callStarted", attributes("kind", "voip"));
        // Ending the timed event logs callStarted a second time, now with a duration attribute in
        // place of the original kind attribute, as the regex below requires.
        reporter.endTimedLogEvent("callStarted");
        reporter.stop();
        // This event is sent after stop, and the count below requires that it is never logged.
        reporter.buildLogEvent("afterStop", attributes("kind", "voip"));
        // Runs any logging the reporter posted to the main looper before the log is read.
        shadowOf(Looper.getMainLooper()).idle();

        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
            // the app's own start logs its events through Flurry too
            if (item.msg.startsWith("Event logged: callStarted") || item.msg.startsWith("Event logged: afterStop")) {
                logged.add(item.msg);
            }
        }
        // Exactly two lines: the start with its attributes and the end with its duration.
        assertEquals(2, logged.size());
        assertEquals("Event logged: callStarted {kind=voip}", logged.get(0));
        assertTrue(logged.get(1), logged.get(1).matches("Event logged: callStarted \\{duration=\\d+\\}"));
    }

    @Test
    public void firebaseLogsOnlyPermittedEvents() {
        FirebaseAnalyticsReporter reporter = new FirebaseAnalyticsReporter(context);
        FirebaseAnalytics.getInstance(context).getLoggedEvents();
        // The permission is checked at each buildLogEvent. The event logged while it is false is
        // absent, and the event logged after it turns true is present.
        reporter.setSetLogEventPermitted(false);
        reporter.buildLogEvent("hidden", attributes("a", "1"));
        reporter.setSetLogEventPermitted(true);
        reporter.buildLogEvent("shown", attributes("a", "1"));

        List<Bundle> events = FirebaseAnalytics.getInstance(context).getLoggedEvents();
        assertEquals(1, events.size());
        // The bundle holds the event name under "name", next to the attributes.
        assertEquals("shown", events.get(0).getString("name"));
        assertEquals("1", events.get(0).getString("a"));
    }

    @Test
    public void googleAnalyticsSendsAnEventHitToTheTrackerOfTheId() {
        // The tracking id given to the constructor selects the tracker. The event name becomes the
        // "&ea" event-action field, and each attribute is copied as a hit field under its own key.
        new GoogleAnalyticsReporter(context, "UA-1", false).buildLogEvent("appStart", attributes("appstate", "resume"));

        List<Map<String, String>> hits = GoogleAnalytics.getInstance(context).newTracker("UA-1").getSentHits();
        assertEquals(1, hits.size());
        assertEquals("appStart", hits.get(0).get("&ea"));
        assertEquals("resume", hits.get(0).get("appstate"));
    }

    @Test
    public void tapjoyTracksTheEventWithItsAttributes() {
        Tapjoy.getTrackedEvents();
        new TapjoyCRMReporter(context, api(UrlHelper.Environments.LIVE)).buildLogEvent("earnCreditSuccess",
                attributes("amount", "2"));

        List<String[]> events = Tapjoy.getTrackedEvents();
        assertEquals(1, events.size());
        // Index 1 holds the event name and index 2 the attributes serialised as a JSON object.
        assertEquals("earnCreditSuccess", events.get(0)[1]);
        assertEquals("{\"amount\":\"2\"}", events.get(0)[2]);
    }

    @Test
    public void adjustTracksInTheEnvironmentOfTheApp() {
        // The constructor configures Adjust from the API's environment: LIVE selects production
        // and QA_N1 selects sandbox.
        AdjustCRMReporter reporter = new AdjustCRMReporter(context, api(UrlHelper.Environments.LIVE));
        assertEquals(AdjustConfig.ENVIRONMENT_PRODUCTION, Adjust.getConfig().environment);
        reporter = new AdjustCRMReporter(context, api(UrlHelper.Environments.QA_N1));
        assertEquals(AdjustConfig.ENVIRONMENT_SANDBOX, Adjust.getConfig().environment);

        // The events are read back while the reporter is started and before stop.
        reporter.start(null);
        Adjust.getSentEvents();
        reporter.buildLogEvent("appEnd", attributes("note", "x"));
        List<AdjustEvent> events = Adjust.getSentEvents();
        reporter.stop();
        assertEquals(1, events.size());
        // The event name is used directly as the Adjust event token, and the attributes become
        // callback parameters.
        assertEquals("appEnd", events.get(0).eventToken);
        assertEquals("x", events.get(0).callbackParameters.get("note"));
    }

    /**
     * Returns an API whose getStorage returns a storage whose getEnvironment returns the given
     * environment. Every other method on either proxy returns null.
     */
    private static GartaBexAPI api(UrlHelper.Environments environment) {
        StorageWrapper storage = (StorageWrapper) Proxy.newProxyInstance(StorageWrapper.class.getClassLoader(),
                new Class<?>[] {StorageWrapper.class},
                (proxy, method, args) -> method.getName().equals("getEnvironment") ? environment : null);
        return (GartaBexAPI) Proxy.newProxyInstance(GartaBexAPI.class.getClassLoader(),
                new Class<?>[] {GartaBexAPI.class},
                (proxy, method, args) -> method.getName().equals("getStorage") ? storage : null);
    }
}
