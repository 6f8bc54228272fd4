/*
 * Exercises the Insights pipeline against a local InsightsServer. Lifecycle signals are stored
 * under rotating encryption keys and uploaded when the scheduled alarm fires. refresh schedules
 * that alarm, and its jobs fetch the config. InsightsConfig building, expiry after a clock reset
 * and config replacement are also checked on their own.
 */
package com.belbelix.sdk.insights;

import static com.belbelix.sdk.MainLooperWait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.belbelix.sdk.Belbelix;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedSystemClock;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import standin.InsightsServer;

@RunWith(RobolectricTestRunner.class)
// a plain Application: the app's own start would make the first call to onApplicationCreated
@Config(application = Application.class)
public class InsightsTest {

    /**
     * Signal keys that setUp tells the server to enable.
     */
    private static final String RESUME = "68C60C9D9DF61B17438427D45879201A";
    private static final String PAUSE = "EF0F9CF00816F57521371D517C73FE06";

    private InsightsServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Insights is a process-wide singleton: drop the tracker a test before built for its own
        // Application, since a changed config would carry its registrations over; the changed
        // config then drops the queue.
        Insights.getInstance().holder.insights = null;
        Insights.getInstance().updateConfig(builder -> builder.setUrl("https://signals.example/reset"));
        Insights.getInstance().updateConfig(builder -> builder);
        app = RuntimeEnvironment.getApplication();
        // Each test gets a fresh server, with both signals enabled before it starts.
        server = new InsightsServer();
        server.enableSignal(RESUME);
        server.enableSignal(PAUSE);
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void resumeAndPauseSignalsAreEncryptedStoredAndUploadedWhenTheAlarmComes() throws Exception {
        // Every signal fills the file (limit 1 byte), so it is rotated at once; uploads wait until
        // the rotated key's second has passed.
        server.setSending(1000, 1);
        Belbelix.onApplicationCreated(app);

        // setup resumes the activity and pause follows, giving two signals and so two stored keys.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        activity.pause();
        waitFor(() -> ConfigStorage.load(app).encryptionKeys.size() == 2);

        // One config request was made, and nothing was uploaded before the alarm.
        assertEquals(1, server.getConfigRequests());
        assertTrue(server.getSignals().isEmpty());

        // key expiries run on the wall clock
        Thread.sleep(2000);
        // Both clocks are moved on: the sleep covers wall-clock expiries, and idleFor covers
        // anything delayed on the emulated main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertNotNull(alarm);
        // Firing the next alarm runs the upload; once both signals arrive, the stored keys must
        // all be cleared.
        alarms().fireAlarm(alarm);
        waitFor(() -> server.getSignals().size() == 2);
        waitFor(() -> ConfigStorage.load(app).encryptionKeys.isEmpty());

        // One file a signal; the files go up in no set order.
        Set<String> keys = new HashSet<>();
        for (JsonObject signal : server.getSignals()) {
            keys.add(signal.get("key").getAsString());
            assertTrue(signal.get("value").getAsBoolean());
        }
        assertEquals(new HashSet<>(Arrays.asList(RESUME, PAUSE)), keys);
        // Uploads carry a non-empty visitor id.
        assertFalse(server.getVisitorIds().get(0).isEmpty());
    }

    @Test
    public void aSignalQueuedWhileALoadRunsIsStoredAfterIt() throws Exception {
        server.setSending(1000, 1);
        Belbelix.onApplicationCreated(app);
        // Takes the queue directly, so signals can be enqueued without an activity.
        UploadQueue queue = Insights.getInstance().holder.queue;

        // The first load counts as running until its callback reaches the main looper.
        queue.enqueue(new Signal.Builder().setKey(RESUME).setValue(true).build());
        queue.enqueue(new Signal.Builder().setKey(PAUSE).setValue(true).build());

        // Both signals must end up stored, one rotated key each, even though the second was queued
        // while the first load ran.
        waitFor(() -> ConfigStorage.load(app).encryptionKeys.size() == 2);
    }

    @Test
    public void refreshSetsTheAlarmTwentySecondsAheadAndItsReceiverRunsTheJobs() throws Exception {
        // Read before refresh and compared with a reading taken after it, so the trigger time is
        // bounded on both sides: between before + 20,000 ms and after + 20,000 ms.
        long before = System.currentTimeMillis();
        Insights.refresh(app);

        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertNotNull(alarm);
        assertTrue(alarm.triggerAtTime >= before + 20000 && alarm.triggerAtTime <= System.currentTimeMillis() + 20000);

        // Firing the alarm runs the jobs: one config request, then a stored encryption key and the
        // endpoint the server handed out.
        alarms().fireAlarm(alarm);
        waitFor(() -> server.getConfigRequests() == 1);
        waitFor(() -> ConfigStorage.load(app).encryptionKey != null);
        assertEquals("https://signals.example/v1/signals", ConfigStorage.load(app).endpointUrl);
    }

    @Test
    public void aConfigWithoutSignalsHasNoMetrics() throws Exception {
        // Built from JSON with a key and ENABLED collection but no signals array.
        InsightsConfig config = new InsightsConfig.ConfigBuilder(
                new JSONObject("{\"encryptionKey\":\"k\",\"collectionState\":\"ENABLED\"}")).build();

        assertTrue(config.signals.isEmpty());
        // build() on the config reports true with an empty signal list.
        assertTrue(config.build());
    }

    @Test
    public void aSavedConfigAndKeyExpireOnTimeAfterTheDeviceRestarts() throws Exception {
        // Moves uptime ten days ahead before saving, as on a device that has been running for a
        // while.
        ShadowPausedSystemClock.advanceBy(Duration.ofDays(10));
        SharedPreferences preferences = app.getSharedPreferences("restart", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // A ttl of 3,600,000 ms is one hour.
        new InsightsConfig.ConfigBuilder(new JSONObject("{\"encryptionKey\":\"k\",\"ttl\":3600000}")).build()
                .save(editor, "configuration");
        editor.commit();

        // uptime starts again from zero
        ShadowPausedSystemClock.reset();
        InsightsConfig config = new InsightsConfig.ConfigBuilder(preferences, "configuration").build();

        // After the reset, the loaded delays must stay within the saved hour and, for the key,
        // within one day (86,400,000 ms). A deadline kept as uptime from ten days in would come
        // out about ten days too long.
        assertTrue(config.getExpiryDelay() <= 3600000);
        assertTrue(config.encryptionKey.timeUntilExpired() <= 86400000);
    }

    @Test
    public void signalsDroppedByALaterConfigStayDropped() throws Exception {
        ConfigStorage.save(app, new InsightsConfig.ConfigBuilder(new JSONObject(
                "{\"encryptionKey\":\"k\",\"signals\":[{\"key\":\"" + RESUME + "\",\"state\":\"ENABLED\"}]}")).build());
        assertEquals(1, ConfigStorage.load(app).signals.size());
        // The second save has no signals array and replaces the first config rather than merging
        // with it, so the enabled signal is gone.
        ConfigStorage.save(app, new InsightsConfig.ConfigBuilder(new JSONObject("{\"encryptionKey\":\"k\"}")).build());

        assertTrue(ConfigStorage.load(app).signals.isEmpty());
    }
}
