/*
 * Tests VAST parsing and model preparation. Vast.process parses a document and follows wrapper ads
 * through the mock server; VastModel.Processor.prepare then picks a media file and flattens
 * impressions, click trackings and tracking events into coded TrackingEvent entries. The tests
 * cover a full inline document, a Parcel round trip that keeps tracking offsets, wrapper merging,
 * and the chain limit. They also check the error pixels fired with the [ERRORCODE] macro replaced
 * for malformed nested documents, too many wrappers, and documents without ads. The qualifiers
 * give a 640x360 screen at mdpi, which makes 640x360 the media size that fills it.
 */
package com.belbelix.sdk.vast.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-mdpi")
public class VastTest {

    /**
     * Every tracking event name used in the full inline document, in document order; their codes
     * follow this order from 7 upward, with mute left out.
     */
    private static final String EVENTS = "creativeView start firstQuartile midpoint thirdQuartile complete"
            + " pause resume close closeLinear progress skip mute";

    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * The error argument is inserted before the Ad element, so a document-level Error can be
     * added; the tests here pass an empty string.
     */
    private static String doc(String error, String ad) {
        return "<VAST version=\"3.0\">" + error + "<Ad id=\"a\">" + ad + "</Ad></VAST>";
    }

    private static String inline(String impressions, String trackings, String clicks, String mediaFiles) {
        // Every inline creative has a 5-second skip offset and a linear creative holding the given
        // media files, trackings and video clicks.
        return "<InLine><AdSystem>s</AdSystem><AdTitle>t</AdTitle>" + impressions
                + "<Creatives><Creative><Linear skipoffset=\"00:00:05\"><MediaFiles>" + mediaFiles
                + "</MediaFiles><TrackingEvents>" + trackings + "</TrackingEvents><VideoClicks>" + clicks
                + "</VideoClicks></Linear></Creative></Creatives></InLine>";
    }

    private static String mediaFile(String type, int width, int height) {
        // The media URL ends with the width, so each assertion on mediaUrl identifies which file
        // was chosen.
        return "<MediaFile delivery=\"progressive\" type=\"" + type + "\" width=\"" + width + "\" height=\""
                + height + "\">http://m/" + width + "</MediaFile>";
    }

    private String wrapper(String next, String impression, String trackings, String clicks) {
        // The wrapper's Error URL carries the [ERRORCODE] macro, and the assertions read the code
        // that replaced it from the request path.
        return "<Wrapper><AdSystem>w</AdSystem><Error>" + server.url("/err?code=[ERRORCODE]") + "</Error>"
                + impression + "<VASTAdTagURI>" + server.url(next) + "</VASTAdTagURI>"
                + "<Creatives><Creative><Linear><TrackingEvents>" + trackings + "</TrackingEvents><VideoClicks>"
                + clicks + "</VideoClicks></Linear></Creative></Creatives></Wrapper>";
    }

    private static String tracking(String event, String url) {
        return "<Tracking event=\"" + event + "\">" + url + "</Tracking>";
    }

    private static List<String> events(VastModel model) {
        List<String> events = new ArrayList<>();
        for (TrackingEvent event : model.trackings) {
            events.add(event.eventCode + " " + event.url);
        }
        return events;
    }

    private VastModel prepare(String xml) throws Exception {
        // Parses and follows wrappers first, then prepares the model for the application's screen;
        // the two trailing arguments are passed as null.
        return VastModel.Processor.prepare(Vast.process(xml),
                new MediaPicker(RuntimeEnvironment.getApplication()), null, null);
    }

    /** Waits up to 5 s for the server's next request (error pixels come from another thread). */
    private String nextPath() throws InterruptedException {
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertNotNull("no request", request);
        return request.getPath();
    }

    private static String inlineWithAllEvents() {
        StringBuilder trackings = new StringBuilder();
        for (String event : EVENTS.split(" ")) {
            trackings.append(tracking(event, "http://t/" + event));
        }
        // Adds a second progress tracking with a 25% offset after the mute entry, so it lands at
        // the end of the list.
        trackings.append(tracking("progress", "http://t/percent").replace("<Tracking ", "<Tracking offset=\"25%\" "));
        // The replace gives the plain progress tracking a 3-second absolute offset, which the
        // Parcel test checks later.
        return doc("", inline("<Impression>http://i/1</Impression><Impression>http://i/2</Impression>",
                trackings.toString().replace("event=\"progress\">http://t/progress",
                        "event=\"progress\" offset=\"00:00:03\">http://t/progress"),
                "<ClickThrough>http://c/through</ClickThrough><ClickTracking>http://c/track</ClickTracking>",
                mediaFile("video/ogg", 640, 360) + mediaFile("video/mp4", 1280, 720)
                        + mediaFile("video/mp4", 480, 270)));
    }

    @Test
    public void inlineDocumentBecomesModelWithClosestMediaClickThroughAndEventCodes() throws Exception {
        VastModel model = prepare(inlineWithAllEvents());

        // the 640x360 file fills the screen but its type is not playable
        assertEquals("http://m/480", model.mediaModel.mediaUrl);
        assertEquals("http://c/through", model.mediaModel.videoClickThroughUrl);
        List<String> expected = new ArrayList<>();
        expected.add("1 http://i/1");
        expected.add("2 http://i/2");
        expected.add("3 http://c/track");
        int code = 7;
        for (String event : EVENTS.split(" ")) {
            if (!event.equals("mute")) {
                // Counting from 7 without mute gives creativeView 7 through closeLinear 16,
                // progress 17 and skip 18.
                expected.add(code++ + " http://t/" + event);
            }
        }
        // The percent-offset progress entry shares code 17 with the absolute one and comes last
        // because it was written last.
        expected.add("17 http://t/percent");
        // mute has no code and is left out
        assertEquals(expected, events(model));
    }

    @Test
    public void modelSurvivesParcelRoundTrip() throws Exception {
        VastModel model = prepare(inlineWithAllEvents());
        Parcel parcel = Parcel.obtain();
        model.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        VastModel copy = VastModel.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(model.mediaModel.mediaUrl, copy.mediaModel.mediaUrl);
        assertEquals(model.mediaModel.videoClickThroughUrl, copy.mediaModel.videoClickThroughUrl);
        assertEquals(events(model), events(copy));
        // With mute dropped, the list ends with the 3 s progress, skip, and the 25% progress, so
        // these indexes pick the two offset entries.
        TrackingEvent absolute = copy.trackings.get(copy.trackings.size() - 3);
        TrackingEvent percent = copy.trackings.get(copy.trackings.size() - 1);
        // With 10000 as the total, the 3 s offset matches at 3001 but not at 3000, so the offset
        // must be passed, not just reached.
        assertFalse(absolute.matchesSize(10000, 3000));
        assertTrue(absolute.matchesSize(10000, 3001));
        // 25% of 10000 is 2500; like the absolute offset, 2500 does not match and 2600 does.
        assertFalse(percent.matchesSize(10000, 2500));
        assertTrue(percent.matchesSize(10000, 2600));
    }

    @Test
    public void wrapperIsFollowedAndMergedIntoTheInline() throws Exception {
        // The only queued response is the inline document the wrapper points to at /inline.
        server.enqueue(new MockResponse().setBody(doc("", inline("<Impression>http://i/1</Impression>",
                tracking("start", "http://i/start"), "<ClickTracking>http://i/click</ClickTracking>",
                mediaFile("video/mp4", 640, 360)))));

        VastModel model = prepare(doc("", wrapper("/inline", "<Impression>http://w/imp</Impression>",
                tracking("start", "http://w/start"), "<ClickTracking>http://w/click</ClickTracking>")));

        assertEquals("/inline", nextPath());
        assertEquals("http://m/640", model.mediaModel.mediaUrl);
        List<String> expected = new ArrayList<>();
        // Within each code the inline entry comes before the wrapper's, so impressions 1 and 2 are
        // the inline and wrapper URLs, followed by the click trackings and the start trackings in
        // the same order.
        expected.add("1 http://i/1");
        expected.add("2 http://w/imp");
        expected.add("3 http://i/click");
        expected.add("3 http://w/click");
        expected.add("8 http://i/start");
        expected.add("8 http://w/start");
        assertEquals(expected, events(model));
    }

    @Test
    public void wrapperChainPastTheLimitStopsWithErrorPixel() throws Exception {
        String loop = doc("", wrapper("/loop", "", "", ""));
        // One looping wrapper response per allowed hop, plus an empty response for the error pixel
        // sent when the limit is exceeded.
        for (int i = 0; i < Vast.WRAPPER_LIMIT; i++) {
            server.enqueue(new MockResponse().setBody(loop));
        }
        server.enqueue(new MockResponse());
        try {
            Vast.process(loop);
            fail();
        } catch (VastProcessException expected) {
        }
        for (int i = 0; i < Vast.WRAPPER_LIMIT; i++) {
            assertEquals("/loop", nextPath());
        }
        // After exactly WRAPPER_LIMIT fetches of /loop, the wrapper's Error URL is requested with
        // 302 substituted for the macro.
        assertEquals("/err?code=302", nextPath());
    }

    @Test
    public void malformedXmlThrowsParseErrorAndNestedOneFiresError100() throws Exception {
        try {
            // A malformed top-level document has no Error URL to report to, so only the exception
            // is expected here.
            Vast.process("<VAST version=\"3.0\"><Ad></VAST>");
            fail();
        } catch (VastParseException expected) {
        }

        server.enqueue(new MockResponse().setBody("<VAST version=\"3.0\"><Ad></VAST>"));
        server.enqueue(new MockResponse());
        try {
            Vast.process(doc("", wrapper("/broken", "", "", "")));
            fail();
        } catch (VastProcessException expected) {
        }
        assertEquals("/broken", nextPath());
        // The nested malformed document fires code 100 on the enclosing wrapper's Error URL and
        // surfaces as a processing exception rather than a parse exception.
        assertEquals("/err?code=100", nextPath());
    }

    @Test
    public void documentWithoutAdsThrowsAndFiresError303() throws Exception {
        server.enqueue(new MockResponse());
        try {
            // The document has a top-level Error URL but no Ad, so processing throws and reports
            // code 303 to that URL.
            Vast.process("<VAST version=\"3.0\"><Error>" + server.url("/err?code=[ERRORCODE]") + "</Error></VAST>");
            fail();
        } catch (VastProcessException expected) {
        }
        assertEquals("/err?code=303", nextPath());
    }
}
