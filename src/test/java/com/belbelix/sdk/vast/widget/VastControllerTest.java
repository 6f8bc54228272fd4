/*
 * Runs VastController against a MockWebServer whose URLs fill the model's impression, tracking and
 * click-tracking entries, so each pixel shows up as a recorded request. A VideoPlayer on the 4 s
 * clip is attached to the controller, and trackStart sends the first pixels. Advancing the main
 * looper by whole seconds then moves the player past each quarter mark. The test also checks that
 * a repeated complete call sends only one pixel and that nothing goes out after release.
 */
package com.belbelix.sdk.vast.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.net.Uri;

import com.belbelix.sdk.vast.domain.MediaPicker;
import com.belbelix.sdk.vast.domain.Vast;
import com.belbelix.sdk.vast.domain.VastModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-mdpi")
public class VastControllerTest {

    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.start();
        // Twenty empty answers are more than the eight pixel requests the test expects.
        for (int i = 0; i < 20; i++) {
            server.enqueue(new MockResponse());
        }
        // every data source plays for 4 s and prepares at once
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(4000, 0);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Each tracking URL's path is the event name, so a recorded path alone shows which event
     * fired.
     */
    private String tracking(String event) {
        return "<Tracking event=\"" + event + "\">" + server.url("/" + event) + "</Tracking>";
    }

    private VastModel model() throws Exception {
        StringBuilder trackings = new StringBuilder();
        // Only these six tracking events are declared in the model.
        for (String event : "creativeView start firstQuartile midpoint thirdQuartile complete".split(" ")) {
            trackings.append(tracking(event));
        }
        String xml = "<VAST version=\"3.0\"><Ad id=\"a\"><InLine><AdSystem>s</AdSystem><AdTitle>t</AdTitle>"
                + "<Impression>" + server.url("/impression") + "</Impression>"
                + "<Creatives><Creative><Linear><MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\""
                + " width=\"640\" height=\"360\">" + server.url("/video.mp4") + "</MediaFile></MediaFiles>"
                + "<TrackingEvents>" + trackings + "</TrackingEvents><VideoClicks><ClickThrough>http://c/through"
                + "</ClickThrough><ClickTracking>" + server.url("/click") + "</ClickTracking></VideoClicks>"
                + "</Linear></Creative></Creatives></InLine></Ad></VAST>";
        return VastModel.Processor.prepare(Vast.process(xml),
                new MediaPicker(RuntimeEnvironment.getApplication()), null, null);
    }

    /** The next n request paths, sorted: each pixel goes out on its own thread. */
    private List<String> paths(int n) throws InterruptedException {
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Waits up to 5 s for each request; a null means the pixel never came, and the message
            // lists the paths that had come so far.
            RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
            assertNotNull("no request after " + paths, request);
            paths.add(request.getPath());
        }
        // Because of the sort, pixels sent from different threads can be compared with a fixed
        // list; the asserted order is alphabetical, not the order they were sent.
        Collections.sort(paths);
        return paths;
    }

    @Test
    public void firesEachEventOnceAsThePlayerMovesAndOnClick() throws Exception {
        VastModel model = model();
        VideoPlayer player = new VideoPlayer();
        player.setDataSource(RuntimeEnvironment.getApplication(), Uri.parse(model.mediaModel.mediaUrl));
        VastController controller = new VastController(model);
        controller.attachPlayer(player);
        player.prepareAsync();
        ShadowLooper.idleMainLooper();

        // trackStart by itself must send exactly these three pixels.
        controller.trackStart();
        assertEquals(Arrays.asList("/creativeView", "/impression", "/start"), paths(3));

        // The first quarter of the 4 s clip is at 1 s, so 1100 ms passes it with some margin, and
        // each further second crosses the next mark at 2 s and then 3 s.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertEquals(Collections.singletonList("/firstQuartile"), paths(1));
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(Collections.singletonList("/midpoint"), paths(1));
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(Collections.singletonList("/thirdQuartile"), paths(1));

        // The second trackComplete must send nothing, and the click sends only its ClickTracking
        // pixel, so exactly two requests are expected.
        controller.trackComplete();
        controller.trackComplete();
        controller.trackClickThrough();
        assertEquals(Arrays.asList("/click", "/complete"), paths(2));
        // Runs the clip to 4 s and releases the controller; no further pixel may arrive within 300
        // ms.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        controller.release();
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS));
    }
}
