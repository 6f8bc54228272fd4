/*
 * Drives VASTPlayer end to end under Robolectric. It parses an inline VAST document whose
 * impression, tracking and click URLs point at a MockWebServer, then opens the VASTActivity the
 * player launches. It plays a shadowed 2-second video and checks the listener events and the
 * tracking requests the server receives. startAd is the shared path: prepare, wait for ready and
 * show, start the activity, fire its surface callbacks, and check the impression and start pixels.
 * The tests then finish through completion and the close button, the back button, a failing data
 * source, a click-through, or an unplayable media type.
 */
package com.belbelix.sdk.vast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.belbelix.sdk.vast.activity.VASTActivity;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class VASTPlayerTest {

    private static final String CLICK_THROUGH = "http://c/through";

    private MockWebServer server;
    /**
     * Filled on the main thread by the listener from setUp, in callback order; the tests compare
     * it as an exact ordered list.
     */
    private final List<String> events = new ArrayList<>();
    private Activity host;
    private VASTPlayer player;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        // Every request gets an empty default response, so impression, tracking and click pixels
        // all succeed and can be counted with takeRequest.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse();
            }
        });
        server.start();
        // the video plays for 2 s and prepares at once
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.url("/video.mp4").toString()),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // vastReady calls play() directly, so the tests do not start playback themselves and the
        // "show" event follows "ready".
        player = new VASTPlayer(host, true, new VASTPlayer.VASTPlayerListener() {
            @Override
            public void vastReady() {
                events.add("ready");
                player.play();
            }

            @Override
            public void vastShow() {
                events.add("show");
            }

            @Override
            public void vastClick() {
                events.add("click");
            }

            @Override
            public void vastComplete() {
                events.add("complete");
            }

            @Override
            public void vastClose() {
                events.add("close");
            }

            @Override
            public void vastDismiss() {
                events.add("dismiss");
            }

            @Override
            public void vastError(int error) {
                events.add("error " + error);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Builds an inline VAST document with an impression, start, complete and close trackings, one
     * 640x360 streaming media file of the given type, a click-through and a click tracking, all on
     * the mock server except the click-through.
     */
    private String xml(String mediaType) {
        StringBuilder trackings = new StringBuilder();
        for (String event : "start complete close".split(" ")) {
            trackings.append("<Tracking event=\"").append(event).append("\">").append(server.url("/" + event))
                    .append("</Tracking>");
        }
        return "<VAST version=\"3.0\"><Ad id=\"a\"><InLine><AdSystem>s</AdSystem><AdTitle>t</AdTitle>"
                + "<Impression>" + server.url("/impression") + "</Impression>"
                + "<Creatives><Creative><Linear><MediaFiles><MediaFile delivery=\"streaming\" type=\"" + mediaType
                + "\" width=\"640\" height=\"360\">" + server.url("/video.mp4") + "</MediaFile></MediaFiles>"
                + "<TrackingEvents>" + trackings + "</TrackingEvents><VideoClicks><ClickThrough>" + CLICK_THROUGH
                + "</ClickThrough><ClickTracking>" + server.url("/click") + "</ClickTracking></VideoClicks>"
                + "</Linear></Creative></Creatives></InLine></Ad></VAST>";
    }

    /** The parse runs on its own thread and reports through the main looper. */
    private void awaitEvents(int count) throws InterruptedException {
        // Waits at most 500 rounds of 10 ms, about 5 s, idling the main looper each time; it
        // returns early once count events are recorded.
        for (int i = 0; i < 500 && events.size() < count; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    /** The next n tracking paths, sorted: each pixel goes out on its own thread. */
    private List<String> paths(int n) throws InterruptedException {
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
            // The message lists the paths already collected, so a timeout shows which pixels did
            // arrive.
            assertNotNull("no request after " + paths, request);
            paths.add(request.getPath());
        }
        // Sorting makes the comparison independent of the order in which requests reached the
        // server.
        Collections.sort(paths);
        return paths;
    }

    /** Prepares, plays from vastReady and starts the activity VASTPlayer asked for, with its surface. */
    private VASTActivity startAd() throws Exception {
        player.prepareVastModel(xml("video/mp4"));
        awaitEvents(2);
        // an event without a message is ignored
        LocalBroadcastManager.getInstance(host).sendBroadcast(new Intent(VASTPlayer.VAST_PLAYER_EVENTS));
        // Still exactly ready and show after the empty broadcast, which confirms the message-less
        // intent produced no listener event.
        assertEquals(Arrays.asList("ready", "show"), events);

        // VASTPlayer starts VASTActivity through the host, and Robolectric records the intent
        // rather than launching it, so the test builds the activity from that intent.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(VASTActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<VASTActivity> controller = Robolectric.buildActivity(VASTActivity.class, intent).setup();
        VASTActivity activity = controller.get();
        SurfaceView surface = activity.findViewById(R.id.avo_vast_surface);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // Iterates over a copy of the callbacks so a callback that registers or removes callbacks
        // during surfaceCreated does not disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        ShadowLooper.idleMainLooper();
        // Impression and start go out once the surface exists and playback begins; complete and
        // close are not expected yet.
        assertEquals(Arrays.asList("/impression", "/start"), paths(2));
        return activity;
    }

    @Test
    public void playsTheAdToTheEndAndCloses() throws Exception {
        VASTActivity activity = startAd();

        // Advances the looper 2100 ms, past the 2000 ms duration set in setUp, so playback reaches
        // its end and the complete pixel fires.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        assertEquals(Collections.singletonList("/complete"), paths(1));
        activity.findViewById(R.id.avo_vast_close).performClick();
        ShadowLooper.idleMainLooper();

        // Close after completion reports dismiss before close, and "close" appears only after the
        // click.
        assertEquals(Arrays.asList("ready", "show", "complete", "dismiss", "close"), events);
        assertEquals(Collections.singletonList("/close"), paths(1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPlayerThatIsNeverPlayedHearsNothingOfAnotherPlayersAd() throws Exception {
        final List<String> heard = new ArrayList<>();
        // A second player on the same host is built with a proxy listener that records every
        // method name called; it is never prepared or played.
        new VASTPlayer(host, true, (VASTPlayer.VASTPlayerListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {VASTPlayer.VASTPlayerListener.class},
                (proxy, method, args) -> heard.add(method.getName())));
        VASTActivity activity = startAd();

        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        activity.findViewById(R.id.avo_vast_close).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(Arrays.asList("ready", "show", "complete", "dismiss", "close"), events);
        // The ad played by the first player produced no callback on the second, so players do not
        // hear each other's broadcasts.
        assertEquals(Collections.emptyList(), heard);
    }

    @Test
    public void backAfterTheEndClosesTheAdAndReleasesThePlayer() throws Exception {
        final List<MediaPlayer> players = new ArrayList<>();
        // Records every MediaPlayer created during the test, so the single instance can be checked
        // for release at the end.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer mediaPlayer, ShadowMediaPlayer shadow) {
                players.add(mediaPlayer);
            }
        });
        VASTActivity activity = startAd();

        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        assertEquals(Collections.singletonList("/complete"), paths(1));
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();

        // Unlike the close button, back after completion produces no dismiss event, only close.
        assertEquals(Arrays.asList("ready", "show", "complete", "close"), events);
        assertEquals(Collections.singletonList("/close"), paths(1));
        assertTrue(activity.isFinishing());
        assertEquals(1, players.size());
        // One MediaPlayer was created, and the END state shows it was released when the ad closed.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }

    @Test
    public void aMediaSourceThatCannotBeSetIsAnError() throws Exception {
        // Makes setting this URL as the data source throw, so the failure happens once the surface
        // is created and playback is attempted.
        ShadowMediaPlayer.addException(DataSource.toDataSource(server.url("/video.mp4").toString()),
                new IOException("unreachable"));
        player.prepareVastModel(xml("video/mp4"));
        awaitEvents(2);
        Intent intent = shadowOf(host).getNextStartedActivity();
        VASTActivity activity = Robolectric.buildActivity(VASTActivity.class, intent).setup().get();
        SurfaceView surface = activity.findViewById(R.id.avo_vast_surface);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        ShadowLooper.idleMainLooper();

        // the ad ends instead of staying on a black surface
        assertTrue(events.toString(), events.containsAll(Arrays.asList("dismiss", "close")));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aClickIsReportedAndOpensTheClickThrough() throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(CLICK_THROUGH));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Registers a resolvable handler for viewing the click-through URL, so the activity's VIEW
        // intent resolves under Robolectric.
        shadowOf(host.getPackageManager()).addResolveInfoForIntent(view, browser);
        VASTActivity activity = startAd();

        activity.findViewById(R.id.avo_vast_info).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(Arrays.asList("ready", "show", "click"), events);
        assertEquals(Collections.singletonList("/click"), paths(1));
        // The click pixel goes to the mock server while the click-through URL is opened as a
        // started activity's data.
        assertEquals(Uri.parse(CLICK_THROUGH), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void aModelThatCannotBePreparedIsAnError() throws Exception {
        player.prepareVastModel(xml("video/x-flv"));
        // Only one event is awaited: an unplayable video/x-flv file fails preparation, so neither
        // ready nor show follows the error.
        awaitEvents(1);

        assertEquals(Collections.singletonList("error " + VASTPlayer.ERROR_POST_VALIDATION), events);
    }
}
