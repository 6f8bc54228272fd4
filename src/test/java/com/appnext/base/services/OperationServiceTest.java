/*
 * Drives OperationService.onHandleIntent directly and checks what it does in four cases. It runs
 * the action registered under collect and records its last update time. For interval configs it
 * schedules an alarm back to itself. Under restricted background data it skips the run. It passes
 * activity-recognition results on as a local broadcast.
 */
package com.appnext.base.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.appnext.base.operations.OperationManager;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class OperationServiceTest {
    /**
     * An interval config with a cycle of 60; the scheduled alarm's intent must carry back this
     * exact JSON string.
     */
    private static final String INTERVAL_CONFIG =
            "{\"key\":\"collect\",\"service\":\"data\",\"cycle_type\":\"interval\",\"cycle\":60,\"repeat\":true}";

    /**
     * Counts calls of the action; JUnit makes a fresh test instance for each test, so the count
     * starts at zero.
     */
    private final AtomicInteger runs = new AtomicInteger();
    private Context context;
    private OperationService service;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(OperationService.class).create().get();
        // Registers the counting action under the key the configs name, so each run of the action
        // shows up in runs.
        OperationManager.getInstance().register("collect", (ctx, config, params) -> runs.incrementAndGet());
    }

    private Intent configIntent(String config) {
        return new Intent(context, OperationService.class).putExtra("config_data_obj", config);
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("apnxt_base", Context.MODE_PRIVATE);
    }

    @Test
    public void runsAnIntervalActionOnceWithinFourSecondsAndSchedulesTheNextRun() {
        service.onHandleIntent(configIntent(INTERVAL_CONFIG));

        assertEquals(1, runs.get());
        long lastUpdate = prefs().getLong("collect_lastupdate", 0);
        // The stored last update must be less than 4,000 ms old, so this call set it.
        assertTrue(System.currentTimeMillis() - lastUpdate < 4000);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm next = alarms.getNextScheduledAlarm();
        assertNotNull(next);
        // The alarm's PendingIntent must target this service and carry the original config, so the
        // next cycle runs it again.
        Intent scheduled = shadowOf(next.operation).getSavedIntent();
        assertEquals(OperationService.class.getName(), scheduled.getComponent().getClassName());
        assertEquals(INTERVAL_CONFIG, scheduled.getStringExtra("config_data_obj"));

        // A second intent right after the first must leave the count at 1.
        service.onHandleIntent(configIntent(INTERVAL_CONFIG));
        assertEquals(1, runs.get());
    }

    @Test
    public void runsAnActionWithoutCycleTypeAndSchedulesNothing() {
        service.onHandleIntent(configIntent("{\"key\":\"collect\",\"service\":\"data\",\"repeat\":true}"));

        assertEquals(1, runs.get());
        // the app's own start schedules its fresh-install reminder; none is the service's
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            assertFalse(OperationService.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()));
        }
    }

    @Test
    public void restrictedConnectivityOnlySetsLat() {
        // Marks background data as restricted for this app before the intent arrives.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);

        service.onHandleIntent(configIntent(INTERVAL_CONFIG));

        // Under the restriction the service stores lat as true and never calls the action.
        assertTrue(prefs().getBoolean("lat", false));
        assertEquals(0, runs.get());
    }

    @Test
    public void rebroadcastsDetectedActivitiesLocally() {
        // Two detected activities with confidences 80 and 20.
        List<DetectedActivity> activities = Arrays.asList(new DetectedActivity(3, 80), new DetectedActivity(8, 20));
        final List<Object> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent.getSerializableExtra("com.appnext.sdk.ACTIVITIES_EXTRA"));
            }
        }, new IntentFilter("com.appnext.sdk.ACTIVITIES_BROADCAST_ACTION"));

        // This intent carries no config; the DETECTED_ACTIVITIES extra and an
        // ActivityRecognitionResult mark it as an activity update.
        service.onHandleIntent(new Intent()
                .putExtra("com.appnext.sdk.DETECTED_ACTIVITIES", "com.appnext.sdk.DETECTED_ACTIVITIES")
                .putExtra(ActivityRecognitionResult.EXTRA, new ActivityRecognitionResult(activities)));
        // LocalBroadcastManager delivers to receivers through the main looper, so the looper must
        // be idled before the check.
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one broadcast arrives, carrying the activities as an ArrayList in their original
        // order, and the collect action does not run.
        assertEquals(Arrays.asList((Object) new ArrayList<>(activities)), received);
        assertEquals(0, runs.get());
    }
}
