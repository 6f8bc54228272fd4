/*
 * Checks that native ads drawn from a downloaded JSON layout template are reported loaded only
 * once both the template and the ad's image are in, and that they are then rendered into that
 * layout. The mediation server supplies settings, ads and a default template, and records template
 * request headers. A MockWebServer serves the ad image after a delay, plus templates that fail or
 * go stale. Each test points the TEMPLATE setting at one source, loads through NativeAdPool with
 * DynamicNativeAdView.BUILDER, and waits on the main looper for the callback. Tests that load
 * twice first call show() so the pool asks for a new ad, then sleep past the template's max-age so
 * the cached template must be revalidated or refreshed.
 */
package com.belbelix.sdk.nativead.json2view;

import static com.belbelix.sdk.MainLooperWait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belbelix.sdk.mediation.ResponseStatus;
import com.belbelix.sdk.nativead.NativeAd;
import com.belbelix.sdk.nativead.NativeAdTest;
import com.belbelix.sdk.nativead.NativeAdPool;
import com.belbelix.sdk.nativead.NativeAdView;
import com.belbelix.sdk.nativead.listeners.NativeAdCallback;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import standin.belbelix.MediationServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DynamicNativeAdViewTest {

    private MediationServer server;
    private MockWebServer cdn;
    private Activity activity;
    /**
     * Counts requests to /slow-template so that only the first one succeeds. It is atomic because
     * the dispatcher runs on MockWebServer's own threads, not on the test thread.
     */
    private final AtomicInteger slowTemplateRequests = new AtomicInteger();

    /**
     * Counts loads and keeps every failure status in order, so a test can assert that a load
     * reported exactly once and with which status. The other callbacks are ignored.
     */
    private static class Events implements NativeAdCallback {
        int loaded;
        final List<ResponseStatus> failures = new ArrayList<>();

        @Override public void onAdLoaded(NativeAd nativeAd) {
            loaded++;
        }
        @Override public void onAdFailed(NativeAd nativeAd, ResponseStatus status) {
            failures.add(status);
        }
        @Override public void onAdOpened(NativeAd nativeAd) { }
        @Override public void onAdClosed(NativeAd nativeAd) { }
        @Override public void onAdClicked(NativeAd nativeAd) { }
        @Override public void onAdCompleted(NativeAd nativeAd) { }
    }

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        server = new MediationServer().start();
        // By default the template comes from the mediation server itself, so setTemplate controls
        // what is served. The late and failing tests overwrite this setting with a path on cdn.
        server.setSettings(new JSONObject().put("TEMPLATE", new JSONObject().put("url", MediationServer.TEMPLATE_URL)));
        final byte[] image = NativeAdTest.png();
        // Built once, with a blue title (#0000ff), which assertRendered later checks as the ARGB
        // value 0xff0000ff.
        final String slowTemplate = template("#0000ff");
        cdn = new MockWebServer();
        // The ad's image comes a while after the template; a template asked of this server fails
        // after the ad is chosen but before its image is in.
        cdn.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().equals("/template")) {
                    // This 100 ms delay is shorter than the image's 400 ms, which is why the
                    // failure lands while the image is still loading.
                    return new MockResponse().setResponseCode(500).setHeadersDelay(100, TimeUnit.MILLISECONDS);
                }
                // Served once for a second; a refresh fails only after the ad and its image are in.
                if (request.getPath().equals("/slow-template")) {
                    // getAndIncrement returns 0 only for the first request. The ETag and
                    // one-second max-age make the cached copy stale by the time the next load
                    // runs.
                    if (slowTemplateRequests.getAndIncrement() == 0) {
                        return new MockResponse().setHeader("Content-Type", "application/json")
                                .setHeader("ETag", "\"v1\"").setHeader("Cache-Control", "max-age=1").setBody(slowTemplate);
                    }
                    // The test sleeps 1500 ms itself so that this delayed failure has arrived
                    // before it counts callbacks.
                    return new MockResponse().setResponseCode(500).setHeadersDelay(1500, TimeUnit.MILLISECONDS);
                }
                // Every other path, including the ad's /boat.png, gets the same PNG after 400 ms.
                return new MockResponse().setHeader("Content-Type", "image/png")
                        .setBody(new Buffer().write(image)).setHeadersDelay(400, TimeUnit.MILLISECONDS);
            }
        });
        cdn.start();
    }

    @After
    public void tearDown() throws Exception {
        // Both servers are stopped so that each test starts with fresh servers and fresh request
        // records.
        server.stop();
        cdn.shutdown();
    }

    private static JSONObject property(String name, String type, String value) throws Exception {
        return new JSONObject().put("name", name).put("type", type).put("value", value);
    }

    /**
     * Properties keep the order they are given in the JSON array.
     */
    private static JSONObject widget(String widget, JSONObject... properties) throws Exception {
        return new JSONObject().put("widget", widget).put("properties", new JSONArray(Arrays.asList(properties)));
    }

    /** A template of one default layout: title, text and image side by side in the ad view. */
    private static String template(String titleColor) throws Exception {
        // The root widget is the NativeAdView class itself. The children are ordered title, text,
        // image, which is why assertRendered expects the title at index 0 and the image at index
        // 2.
        JSONObject root = widget(NativeAdView.class.getName())
                .put("meta", new JSONObject().put("orientation", "DEFAULT"))
                .put("views", new JSONArray()
                        .put(widget("TextView", property("id", "string", "native_ad_title"),
                                property("textColor", "color", titleColor), property("textSize", "dimen", "20px")))
                        .put(widget("TextView", property("id", "string", "native_ad_text"),
                                property("layout_marginTop", "dimen", "24px")))
                        .put(widget("ImageView", property("id", "string", "native_ad_image"),
                                property("layout_width", "dimen", "match_parent"), property("layout_height", "dimen", "90px"))));
        // The template is a JSON array holding one layout.
        return new JSONArray().put(root).toString();
    }

    private NativeAd load(String adUnit, Events events) throws Exception {
        // The image URL points at cdn, so every load goes through the 400 ms image delay.
        server.addAd(adUnit, new JSONObject().put("title", "Sea trip").put("text", "Two weeks by the sea")
                .put("image", cdn.url("/boat.png").toString()), "https://shop.example/trip", false);
        // The ad comes back at once and its outcome arrives through events. waitFor stops on
        // either outcome, so callers assert which one it was.
        NativeAd ad = NativeAdPool.load(activity, adUnit, DynamicNativeAdView.BUILDER, events);
        waitFor(() -> events.loaded > 0 || !events.failures.isEmpty());
        return ad;
    }

    /** Shows the ad in the activity until its impression counts, so the next load asks for a new one. */
    private void show(NativeAd ad) {
        FrameLayout root = new FrameLayout(activity);
        root.addView(ad.renderAdView(), new FrameLayout.LayoutParams(300, 200));
        activity.setContentView(root);
        // Two seconds of looper time let impression tracking count the attached 300x200 view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Renders the ad and checks the served layout holds the ad's title, text and image. */
    private static void assertRendered(NativeAd ad, int titleColor) {
        NativeAdView view = ad.renderAdView();
        assertTrue(view instanceof DynamicNativeAdView);
        // Three children means the template's three widgets were inflated. The px sizes carry over
        // unchanged: 20px gives a text size of 20f, 24px a top margin of 24, and 90px an image
        // height of 90.
        assertEquals(3, view.getChildCount());
        TextView title = view.getTitleView();
        assertSame(view.getChildAt(0), title);
        assertEquals("Sea trip", title.getText().toString());
        assertEquals(titleColor, title.getCurrentTextColor());
        assertEquals(20f, title.getTextSize(), 0.01f);
        assertEquals("Two weeks by the sea", view.getTextView().getText().toString());
        assertEquals(24, ((ViewGroup.MarginLayoutParams) view.getTextView().getLayoutParams()).topMargin);
        assertSame(view.getChildAt(2), view.getCoverImageView());
        assertEquals(90, view.getCoverImageView().getLayoutParams().height);
        // A non-null drawable shows the image was already set when the ad was reported loaded.
        assertNotNull(view.getCoverImageView().getDrawable());
    }

    @Test
    public void anAdWaitsForItsServedTemplateAndIsRenderedIntoIt() throws Exception {
        // A max-age of 600 seconds keeps this template fresh for the whole test, so only the first
        // fetch matters.
        server.setTemplate(template("#ff0000"), "\"v1\"", "max-age=600");
        Events served = new Events();
        NativeAd ad = load("dynamic-served", served);
        assertEquals(1, served.loaded);
        assertRendered(ad, 0xffff0000);
    }

    @Test
    public void theTemplateIsCachedWithItsETagAndReusedOn304() throws Exception {
        server.setTemplate(template("#ff0000"), "\"v1\"", "max-age=1");
        NativeAd ad = load("dynamic-etag", new Events());
        show(ad);
        // Sleeps in real time, not looper time, so the template's one-second max-age has passed
        // before the second load.
        Thread.sleep(1100);

        Events again = new Events();
        load("dynamic-etag", again);
        assertEquals(1, again.loaded);
        assertTrue(again.failures.isEmpty());
        // The first template request carries no If-None-Match header and the second carries "v1".
        // This shows the cached copy was revalidated, and the red title shows it was reused.
        assertEquals(Arrays.asList(null, "\"v1\""), server.templateIfNoneMatch);
        assertRendered(ad, 0xffff0000);
    }

    @Test
    public void anExpiredTemplateIsUsedWhenTheServerFails() throws Exception {
        server.setTemplate(template("#ff0000"), "\"v1\"", "max-age=1");
        NativeAd ad = load("dynamic-expired", new Events());
        show(ad);
        Thread.sleep(1100);

        // With nothing left to serve, the load still succeeds on the expired cached copy.
        server.setTemplate(null, null, null);
        Events expired = new Events();
        load("dynamic-expired", expired);
        assertEquals(1, expired.loaded);
        assertTrue(expired.failures.isEmpty());
        assertEquals(Arrays.asList(null, "\"v1\""), server.templateIfNoneMatch);
        assertRendered(ad, 0xffff0000);
    }

    @Test
    public void anAdIsReportedLoadedOnceWhenItsExpiredTemplateRefreshesLate() throws Exception {
        server.setSettings(new JSONObject().put("TEMPLATE", new JSONObject().put("url", cdn.url("/slow-template").toString())));
        NativeAd ad = load("dynamic-late", new Events());
        show(ad);
        Thread.sleep(1100);

        Events late = new Events();
        load("dynamic-late", late);
        // Gives the delayed 500 time to arrive, then drains the main looper so that any second
        // onAdLoaded it causes would be counted.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, late.loaded);
        assertTrue(late.failures.isEmpty());
        // The blue title shows the first served copy stayed in use after the refresh failed.
        assertRendered(ad, 0xff0000ff);
    }

    @Test
    public void aLoadWhoseTemplateFailsFailsOnceAndTheNextLoadStartsAfresh() throws Exception {
        server.setSettings(new JSONObject().put("TEMPLATE", new JSONObject().put("url", cdn.url("/template").toString())));
        // The template fails while the ad's image is still loading...
        Events whileImageLoads = new Events();
        load("dynamic-failing", whileImageLoads);
        // Draining the looper after the image arrives would expose a second failure or a late load
        // report.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(ResponseStatus.ERROR), whileImageLoads.failures);

        // ...and before the ad server answers (its stand-in answers nothing while the test holds
        // it); the next load does not wait for that answer.
        synchronized (server) {
            Events beforeAnswer = new Events();
            load("dynamic-failing", beforeAnswer);
            assertEquals(Arrays.asList(ResponseStatus.ERROR), beforeAnswer.failures);
            Events next = new Events();
            // A third load under the same lock also fails exactly once, without waiting for the
            // held answer.
            load("dynamic-failing", next);
            assertEquals(Arrays.asList(ResponseStatus.ERROR), next.failures);
        }
    }
}
