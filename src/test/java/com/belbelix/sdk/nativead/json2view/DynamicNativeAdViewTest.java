package com.belbelix.sdk.nativead.json2view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belbelix.sdk.mediation.ResponseStatus;
import com.belbelix.sdk.nativead.NativeAd;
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

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;
import standin.belbelix.MediationServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DynamicNativeAdViewTest {

    private MediationServer server;
    private MockWebServer cdn;
    private Activity activity;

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
        server.setSettings(new JSONObject().put("TEMPLATE", new JSONObject().put("url", MediationServer.TEMPLATE_URL)));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        cdn = new MockWebServer();
        for (int i = 0; i < 6; i++) {
            cdn.enqueue(new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(png.toByteArray())));
        }
        cdn.start();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        cdn.shutdown();
    }

    private static JSONObject property(String name, String type, String value) throws Exception {
        return new JSONObject().put("name", name).put("type", type).put("value", value);
    }

    private static JSONObject widget(String widget, JSONObject... properties) throws Exception {
        return new JSONObject().put("widget", widget).put("properties", new JSONArray(Arrays.asList(properties)));
    }

    /** A template of one default layout: title, text and image side by side in the ad view. */
    private static String template(String titleColor) throws Exception {
        JSONObject root = widget(NativeAdView.class.getName())
                .put("meta", new JSONObject().put("orientation", "DEFAULT"))
                .put("views", new JSONArray()
                        .put(widget("TextView", property("id", "string", "native_ad_title"),
                                property("textColor", "color", titleColor), property("textSize", "dimen", "20px")))
                        .put(widget("TextView", property("id", "string", "native_ad_text"),
                                property("layout_marginTop", "dimen", "24px")))
                        .put(widget("ImageView", property("id", "string", "native_ad_image"),
                                property("layout_width", "dimen", "match_parent"), property("layout_height", "dimen", "90px"))));
        return new JSONArray().put(root).toString();
    }

    private NativeAd load(String adUnit, Events events) throws Exception {
        server.addAd(adUnit, new JSONObject().put("title", "Sea trip").put("text", "Two weeks by the sea")
                .put("image", cdn.url("/boat.png").toString()), "https://shop.example/trip", false);
        NativeAd ad = NativeAdPool.load(activity, adUnit, DynamicNativeAdView.BUILDER, events);
        waitFor(() -> events.loaded > 0 || !events.failures.isEmpty());
        return ad;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Renders the ad and checks the served layout holds the ad's title, text and image. */
    private static void assertRendered(NativeAd ad, int titleColor) {
        NativeAdView view = ad.renderAdView();
        assertTrue(view instanceof DynamicNativeAdView);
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
        assertNotNull(view.getCoverImageView().getDrawable());
    }

    @Test
    public void anAdWaitsForItsServedTemplateAndIsRenderedIntoIt() throws Exception {
        server.setTemplate(template("#ff0000"), "\"v1\"", "max-age=600");
        Events served = new Events();
        NativeAd ad = load("dynamic-served", served);
        assertEquals(1, served.loaded);
        assertRendered(ad, 0xffff0000);
    }
}
