/*
 * Runs native ads end to end under Robolectric against a MediationServer for ad responses and
 * reports and a MockWebServer standing as the CDN for images and video. Each test queues an ad for
 * its own ad unit, loads it through NativeAdPool, renders it into a template or a hand-built
 * NativeAdView, and checks the views, the callbacks gathered by Events, the started activities and
 * the requests the server received. Reports leave the SDK as started service intents, which
 * runStartedServices hands to a real CallbackService. Belbelix test mode and registered adapters
 * are set through static calls, so tearDown resets test mode.
 */
package com.belbelix.sdk.nativead;

import static com.belbelix.sdk.MainLooperWait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belbelix.sdk.Belbelix;
import com.belbelix.sdk.CallbackService;
import com.belbelix.sdk.mediation.AdRequestData;
import com.belbelix.sdk.mediation.ImpressionOptions;
import com.belbelix.sdk.mediation.MediationConfig;
import com.belbelix.sdk.mediation.MediationLogger;
import com.belbelix.sdk.mediation.ResponseStatus;
import com.belbelix.sdk.mediation.VisibilityChecker;
import com.belbelix.sdk.nativead.listeners.NativeAdCallback;
import com.belbelix.sdk.nativead.mediation.NativeMediationAdapter;
import com.belbelix.sdk.nativead.mediation.NativeMediationAdapterBuilder;
import com.belbelix.sdk.nativead.mediation.NativeMediationListener;
import com.belbelix.sdk.nativeassets.model.NativeAdData;
import com.belbelix.sdk.vast.widget.PlayerTextureView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import standin.belbelix.MediationServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NativeAdTest {

    /**
     * Serves ad responses and settings and records each report request by path, read through
     * requests(path).
     */
    private MediationServer server;
    /**
     * Answers every path with the PNG from png(), except .mp4 paths, which get VIDEO once the
     * video latch opens.
     */
    private MockWebServer cdn;
    private Application app;
    private Activity activity;
    /**
     * Receives the report intents the SDK starts; startId numbers each command handed to it.
     */
    private CallbackService callbackService;
    private int startId;
    /**
     * Holds back the video response so an ad can be loaded and shown while its video is still
     * downloading; tearDown opens it too.
     */
    private final CountDownLatch video = new CountDownLatch(1);
    /**
     * 4096 bytes served as the video body; the video test checks the cached file has exactly this
     * length.
     */
    private static final byte[] VIDEO = new byte[4096];

    /** Records what the ad reports. */
    private static class Events implements NativeAdCallback {
        /**
         * Each callback only counts or records, so tests can assert exact numbers after the looper
         * has run.
         */
        int loaded;
        /**
         * Keeps each failure status in order, so a test can check that exactly one ERROR arrived.
         */
        final List<ResponseStatus> failures = new ArrayList<>();
        int opened;
        int closed;
        int clicked;
        int completed;

        @Override
        public void onAdLoaded(NativeAd nativeAd) {
            loaded++;
        }

        @Override
        public void onAdFailed(NativeAd nativeAd, ResponseStatus status) {
            failures.add(status);
        }

        @Override
        public void onAdOpened(NativeAd nativeAd) {
            opened++;
        }

        @Override
        public void onAdClosed(NativeAd nativeAd) {
            closed++;
        }

        @Override
        public void onAdClicked(NativeAd nativeAd) {
            clicked++;
        }

        @Override
        public void onAdCompleted(NativeAd nativeAd) {
            completed++;
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        callbackService = Robolectric.buildService(CallbackService.class).create().get();
        server = new MediationServer().start();
        final byte[] image = png();
        cdn = new MockWebServer();
        cdn.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                // MockWebServer runs dispatch on its own thread, so blocking here delays only the
                // video response and not image requests.
                if (request.getPath().endsWith(".mp4")) {
                    video.await();
                    return new MockResponse().setHeader("Content-Type", "video/mp4").setBody(new Buffer().write(VIDEO));
                }
                return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(image));
            }
        });
        cdn.start();
    }

    @After
    public void tearDown() throws Exception {
        callbackService.onDestroy();
        server.stop();
        // Opening the latch before shutdown releases a dispatch thread that may still be waiting
        // for a test that never opened it.
        video.countDown();
        cdn.shutdown();
        // Test mode is set through a static call, so it is reset here to keep it from reaching
        // later tests.
        Belbelix.setTestMode(false);
    }

    /** The 40x30 PNG the ad CDNs of the native-ad tests serve. */
    public static byte[] png() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Quality 100 is ignored for lossless PNG; the result is a valid 40x30 image any image
        // loader can decode.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    /** Hands the reports the SDK started to CallbackService, parcelled as across processes. */
    private void runStartedServices() {
        Intent intent;
        // Drains every service intent started so far, so one call delivers all reports queued up
        // to this point.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Parcel parcel = Parcel.obtain();
            // Writing the intent to a Parcel and reading it back forces its extras through
            // serialisation, as a report crossing processes would be.
            intent.writeToParcel(parcel, 0);
            // The read must start from the beginning of the data just written.
            parcel.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(parcel);
            // Without the test's class loader, SDK Parcelable extras could not be unmarshalled
            // from the copy.
            copy.setExtrasClassLoader(getClass().getClassLoader());
            parcel.recycle();
            // Each command gets a new, increasing start id, as the platform would give.
            callbackService.onStartCommand(copy, 0, ++startId);
        }
    }

    private JSONObject assets(String title) throws Exception {
        // Image and icon both point at the CDN, so rendering one ad fetches two images.
        return new JSONObject().put("title", title).put("text", "Two weeks by the sea")
                .put("callToActionTitle", "Book now").put("starRating", 3.5)
                .put("image", cdn.url("/boat.png").toString()).put("icon", cdn.url("/icon.png").toString());
    }

    private NativeAd load(String adUnit, NativeAdView.Builder builder, Events events) throws Exception {
        NativeAd ad = NativeAdPool.load(activity, adUnit, builder, events);
        // Returns once the ad reports loaded or failed; callers check which, since the ad is
        // returned either way.
        waitFor(() -> events.loaded > 0 || !events.failures.isEmpty());
        return ad;
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    @Test
    public void aShowAdIsRenderedIntoEachTemplate() throws Exception {
        // One ad unit per template keeps the four loads from sharing a queued ad.
        NativeAdView.Builder[] builders = {ListNativeAdView.BUILDER, FeedNativeAdView.BUILDER,
                GridNativeAdView.BUILDER, FullscreenNativeAdView.BUILDER};
        for (int i = 0; i < builders.length; i++) {
            String unit = "native-template-" + i;
            server.addAd(unit, assets("Sea trip " + i), "https://shop.example/trip", false);
            Events events = new Events();
            NativeAd ad = load(unit, builders[i], events);
            assertEquals(1, events.loaded);

            NativeAdView view = ad.renderAdView();
            assertEquals("Sea trip " + i, text(view.getTitleView()));
            assertEquals("Book now", text(view.getCallToActionView()));
            // The grid template has no text or star rating views, so only title, call to action
            // and cover are checked for it.
            if (builders[i] == GridNativeAdView.BUILDER) {
                assertNull(view.getTextView());
                assertNull(view.getStarRatingView());
            } else {
                assertEquals("Two weeks by the sea", text(view.getTextView()));
                assertEquals(3.5f, view.getStarRatingView().getRating(), 0.01f);
                assertEquals(5, view.getStarRatingView().getNumStars());
                assertNotNull(view.getIconView().getDrawable());
            }
            ImageView cover = view.getCoverImageView();
            // The list template has no cover image view, while the other three show the downloaded
            // cover.
            if (builders[i] == ListNativeAdView.BUILDER) {
                assertNull(cover);
            } else {
                assertEquals(View.VISIBLE, cover.getVisibility());
                assertNotNull(cover.getDrawable());
            }
        }
        // Four ads with two CDN URLs each (image and icon) give the eight image requests.
        assertEquals(8, cdn.getRequestCount());
        // The fullscreen template, rendered last, shows itself in a dialog that is still open.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aCoverImagePositionTakesItsRuleInARelativeLayout() throws Exception {
        server.addAd("native-cover-position", assets("Sea trip"), "https://shop.example/trip", false);
        NativeAd ad = load("native-cover-position", FeedNativeAdView.BUILDER, new Events());
        // A hand-built view whose cover sits in a RelativeLayout, so the cover position has to
        // become a layout rule.
        NativeAdView view = new NativeAdView(activity);
        RelativeLayout frame = new RelativeLayout(activity);
        ImageView cover = new ImageView(activity);
        frame.addView(cover, new RelativeLayout.LayoutParams(100, 50));
        view.addView(frame);
        view.setCoverImageView(cover);
        // Position 2 is expected to align the cover to the parent's bottom.
        view.setAttributes(new NativeAdView.Attributes().setCoverImage(image -> image.setPosition(2)));

        ad.renderAdView(view);
        assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) cover.getLayoutParams())
                .getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
    }

    @Test
    public void aShownAdReportsItsImpressionOnceAndAClickOpensTheDirectUrl() throws Exception {
        server.addAd("native-show", assets("Sea trip"), "https://shop.example/trip", false);
        Events events = new Events();
        NativeAd ad = load("native-show", ListNativeAdView.BUILDER, events);

        NativeAdView view = ad.renderAdView();
        FrameLayout root = new FrameLayout(activity);
        // 300x200 inside a 400x400 root keeps the whole ad on screen for the visibility check.
        root.addView(view, new FrameLayout.LayoutParams(300, 200));
        activity.setContentView(root, new ViewGroup.LayoutParams(400, 400));
        // Two seconds of looper time are enough for the impression timer, so the ad reports opened
        // once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, events.opened);

        // Reports leave as started services, so they only reach the server once they are handed to
        // CallbackService here.
        runStartedServices();
        waitFor(() -> server.requests("/v4/impression").size() == 1);
        // The mediation token from the impression report names the beacon path that has to be hit
        // next.
        String token = server.requests("/v4/impression").get(0).body.getString("mediationToken");
        waitFor(() -> server.requests("/beacon/impression/" + token).size() == 1);

        view.getCallToActionView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, events.clicked);
        // With no fallback, the click opens the plain URL as an ACTION_VIEW intent.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://shop.example/trip", opened.getDataString());
        runStartedServices();
        waitFor(() -> server.requests("/v4/click").size() == 1);

        // Another two seconds and a second drain must bring neither a second impression report nor
        // a second opened callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        runStartedServices();
        assertEquals(1, server.requests("/v4/impression").size());
        assertEquals(1, events.opened);
    }

    @Test
    public void aClickFallsBackWhenNothingOpensTheDirectUrl() throws Exception {
        // The click URL is a JSON object with a direct app link and a web fallback.
        server.addAd("native-fallback", assets("Sea trip"), new JSONObject()
                .put("direct", "shopapp://trip/7").put("fallback", "https://shop.example/trip"), false);
        Events events = new Events();
        NativeAd ad = load("native-fallback", FeedNativeAdView.BUILDER, events);
        NativeAdView view = ad.renderAdView();

        // only the web page has a handler; the app link has none
        shadowOf(app).checkActivities(true);
        // Registers a handler only for this exact web intent; with activity checking on, the app
        // link has nothing to resolve to.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/trip"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser.example";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);

        // Clicking the cover counts as an ad click, just as the call to action does.
        view.getCoverImageView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("https://shop.example/trip", opened.getDataString());
        // Exactly one activity was started, so the app link was not started before the fallback.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(1, events.clicked);
    }

    @Test
    public void theFullscreenAdsCloseButtonClosesIt() throws Exception {
        server.addAd("native-fullscreen", assets("Sea trip"), "https://shop.example/trip", false);
        Events events = new Events();
        NativeAd ad = load("native-fullscreen", FullscreenNativeAdView.BUILDER, events);

        FullscreenNativeAdView view = (FullscreenNativeAdView) ad.renderAdView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The close button inside the fullscreen template is found by id and clicked like a user
        // would.
        view.findViewById(R.id.native_ad_self_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The dialog is dismissed and closed is reported exactly once.
        assertTrue(!dialog.isShowing());
        assertEquals(1, events.closed);
    }

    /** A network's native adapter as an app adds it: answers loaded with the settings it was given. */
    public static class TestNetworkBuilder implements NativeMediationAdapterBuilder {
        /**
         * Static lists record the request data and test mode of every adapter built, across tests;
         * assertions read the last entry.
         */
        static final List<AdRequestData> built = new ArrayList<>();
        static final List<Boolean> testModes = new ArrayList<>();

        @Override
        public NativeMediationAdapter build(Context context, String name, MediationConfig config,
                                            AdRequestData adRequestData, boolean testMode,
                                            final NativeMediationListener listener, MediationLogger logger) {
            built.add(adRequestData);
            testModes.add(testMode);
            // loadAd reports start and then loaded at once, so the ad loads with no network.
            return new NativeMediationAdapter() {
                @Override public void loadAd() {
                    listener.onStartLoad();
                    listener.onBannerLoaded();
                }
                @Override public void renderAdView(NativeAdView adView, VisibilityChecker checker, ImpressionOptions options) { }
                @Override public void onClose() { }
                // The unique id is fixed at 9; the other adapter calls do nothing.
                @Override public int getUniqueId() {
                    return 9;
                }
                @Override public void clear() { }
                @Override public void onActivityPaused() { }
                @Override public void onActivityResumed() { }
                @Override public void onActivityDestroyed() { }
                @Override public void interruptLoadAd() { }
                @Override public void invalidateAd() { }
            };
        }
    }

    /**
     * A network that is always available and names TestNetworkBuilder by class name as its native
     * builder; the other formats have no builder (null).
     */
    private static MediationConfig network(final String name) {
        return new MediationConfig() {
            @Override public boolean available() {
                return true;
            }
            @Override public String name() {
                return name;
            }
            @Override public List<String> names() {
                return Collections.singletonList(name);
            }
            @Override public String getBannerAdapterBuilder() {
                return null;
            }
            @Override public String getInterstitialAdapterBuilder() {
                return null;
            }
            @Override public String getVideoAdapterBuilder() {
                return null;
            }
            @Override public String getNativeAdapterBuilder() {
                return TestNetworkBuilder.class.getName();
            }
        };
    }

    @Test
    public void aClientAdFailsForAnUnknownNetworkAndIsBuiltForOneTheAppAdded() throws Exception {
        // The client ad names "nonet", for which no adapter has been added, so loading it fails
        // with a single ERROR.
        server.addClientAd("native-client", "nonet", new JSONObject().put("placement", "p1"));
        Events unknown = new Events();
        load("native-client", ListNativeAdView.BUILDER, unknown);
        assertEquals(Collections.singletonList(ResponseStatus.ERROR), unknown.failures);

        // Registering the network and turning on test mode lets the second client ad be built by
        // TestNetworkBuilder.
        Belbelix.addMediationAdapter(network("testnet"));
        Belbelix.setTestMode(true);
        server.addClientAd("native-client2", "testnet", new JSONObject().put("placement", "p2"));
        Events added = new Events();
        load("native-client2", ListNativeAdView.BUILDER, added);
        assertEquals(1, added.loaded);
        // The newest built request carries the ad's server parameters, so its placement is p2 and
        // not p1.
        AdRequestData request = TestNetworkBuilder.built.get(TestNetworkBuilder.built.size() - 1);
        assertEquals("p2", request.serverParameters.get("placement"));
        // The test mode flag reaches the adapter builder as true.
        assertTrue(TestNetworkBuilder.testModes.get(TestNetworkBuilder.testModes.size() - 1));
    }

    @Test
    public void theTitleTakesItsOwnMaxLengthAndColourFromTheLayoutAttributes() throws Exception {
        // Layout attributes set the title's maximum width to 12 ems and its colour to #ff0000.
        NativeAdView view = new NativeAdView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.avoTitleMaxLengthEms, "12")
                .addAttribute(R.attr.avoTitleTextColor, "#ff0000").build());
        TextView title = new TextView(activity);
        view.addView(title);
        view.setTitleView(title);
        // Renders parsed ad data straight into the view, with no ad load or server.
        view.renderAdData(new NativeAdData.Builder(new JSONObject().put("native", assets("Sea trip")))
                .build().adData);

        assertEquals("Sea trip", text(title));
        assertEquals(12, title.getMaxEms());
        // "#ff0000" parses to opaque red, 0xffff0000.
        assertEquals(0xffff0000, title.getCurrentTextColor());
    }

    @Test
    public void anAdChoiceWithoutNativeAssetsParsesToNoAd() throws Exception {
        JSONObject adChoice = new JSONObject().put("icon", "https://img.example/i.png").put("clickUrl", "https://shop.example/");
        // An adChoice alone, with no native assets, builds no ad data (null).
        assertNull(new NativeAdData.Builder(new JSONObject().put("adChoice", adChoice)).build());
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp-mdpi")
    public void aNativeVideoIsCachedPlayedAndItsCompletionReported() throws Exception {
        // the cached video plays for one second
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                // Each media player reports a 1000 ms duration and no preparation delay.
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        // A VAST 3.0 inline ad with one progressive mp4 file served by the CDN, 640x360.
        String vast = "<VAST version=\"3.0\"><Ad id=\"a\"><InLine><AdSystem>s</AdSystem><AdTitle>t</AdTitle>"
                + "<Creatives><Creative><Linear><Duration>00:00:01</Duration><MediaFiles><MediaFile delivery=\"progressive\""
                + " type=\"video/mp4\" width=\"640\" height=\"360\">" + cdn.url("/video.mp4") + "</MediaFile></MediaFiles>"
                + "</Linear></Creative></Creatives></InLine></Ad></VAST>";
        // Native video has to be allowed in the place settings before the vasttag asset is used.
        server.setPlaceSettings(new JSONObject().put("nativeVideoAllowed", true));
        server.addAd("native-video", assets("Sea trip").put("vasttag", vast), "https://shop.example/trip", false);
        Events events = new Events();
        NativeAd ad = load("native-video", FeedNativeAdView.BUILDER, events);

        // the ad is loaded while its video is still downloading
        NativeAdView view = ad.renderAdView();
        activity.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Marks the window as visible to the app, so the visibility checks can see the ad.
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        ShadowLooper.idleMainLooper();
        // With a video asset the cover image is hidden and the media container takes its place.
        assertEquals(View.GONE, view.getCoverImageView().getVisibility());
        PlayerTextureView player = view.getMediaContainerView().findViewById(com.belbelix.sdk.vast.R.id.avo_vast_surface);
        // The surface is ready before the video file exists, and opened must still wait.
        player.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        assertEquals(0, events.opened);

        // once downloaded, the cached file is played; its size arrives as the platform reports it
        final List<MediaPlayer> played = new ArrayList<>();
        // Records every MediaPlayer created from here on, to find the one playing the cached file.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer mediaPlayer, ShadowMediaPlayer shadow) {
                played.add(mediaPlayer);
            }
        });
        // Opening the latch lets the CDN answer the video request, so the download can finish.
        video.countDown();
        waitFor(() -> !played.isEmpty());
        // Exactly one file of 4096 bytes lands in mediaCache, and the player's data source is that
        // file's URI.
        File[] cached = new File(app.getCacheDir(), "mediaCache").listFiles();
        assertEquals(1, cached.length);
        assertEquals(VIDEO.length, cached[0].length());
        assertEquals(DataSource.toDataSource(activity, Uri.fromFile(cached[0])), shadowOf(played.get(0)).getDataSource());
        // The platform's size report for the video is passed on by hand, as Robolectric does not
        // send it.
        player.onVideoSizeChanged(640, 360);
        // After 300 ms of playback the ad reports opened once.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(1, events.opened);
        // A further 1000 ms runs past the one-second duration, so the ad reports completed.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(1, events.completed);

        // The completion and impression reports reach the server only after the started services
        // are run.
        runStartedServices();
        waitFor(() -> server.requests("/v4/videoCompleted").size() == 1);
        waitFor(() -> server.requests("/v4/impression").size() == 1);
    }
}
