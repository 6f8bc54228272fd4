/*
 * Exercises the ad pipeline after FlurryAgent is built: the filter chain that drops ads, the
 * tracking attributes an AdImpl publishes into its ad unit, its partial-view task, and
 * AdReporter's event calls. Ads are built through AdSession and AdUnitController around one
 * AdUnit. Reported events are read back from the session's report list only after the main looper
 * is idled, because that is where reports are delivered. The tracking config lives on the
 * AdTracking singleton and is cleared after each test so it cannot leak into the next.
 */
package com.flurry.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.flurry.android.FlurryAgent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FlurryAdsTest {
    private Application app;

    @Before
    public void buildSdk() {
        app = RuntimeEnvironment.getApplication();
        new FlurryAgent.Builder().build(app);
    }

    @After
    public void dropTrackingConfig() {
        AdTracking.getInstance().config = null;
    }

    private AdSession session(String templateJson) {
        AdUnit adUnit = new AdUnit("unit-1", new AdUnit.Creative("native", templateJson));
        return new AdSession(app, new AdUnitController(adUnit));
    }

    /**
     * Builds an ad with the given id, type and package name. The headline argument and fixed
     * strings, including one built from the id, fill the short-named fields.
     */
    private AdImpl ad(String id, int type, String packageName, String headline) {
        AdImpl ad = new AdImpl(session("{}").getController().adUnit, session("{}"), "section");
        ad.id = id;
        ad.type = type;
        ad.packageName = packageName;
        ad.k = headline;
        ad.l = "Body";
        ad.g = "https://click.example/" + id;
        return ad;
    }

    /**
     * Idles the main looper first so queued reports land in the session, then returns their event
     * names in the order the session holds them.
     */
    private static List<String> events(AdSession session) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (ReportRequest report : session.getReports()) {
            names.add(report.config.eventName);
        }
        return names;
    }

    @Test
    public void filterChainDropsNullInvalidBlockedAndInstalledAds() {
        // BlockedAdIds.instance may not exist yet, so it is created before the id to block is
        // added.
        if (BlockedAdIds.instance == null) {
            BlockedAdIds.instance = new BlockedAdIds();
        }
        BlockedAdIds.instance.ids.add("blocked");
        AdImpl valid = ad("ok", 0, null, "Headline");
        AdImpl noHeadline = ad("no-headline", 0, null, "");
        AdImpl blocked = ad("blocked", 0, null, "Headline");
        AdImpl installed = ad("installed", 2, app.getPackageName(), "Headline");
        AdImpl notInstalled = ad("not-installed", 2, "com.example.absent", "Headline");
        AdImpl withAsset = ad("blocked", 0, null, "");
        withAsset.m = "asset";

        // The input covers each case once: a valid ad, null, an empty headline, a blocked id, this
        // app's own installed package, a package absent from the device, and an ad with the
        // blocked id and an empty headline but m set.
        List<Ad> kept = AdFilterChain.getInstance().filter(Arrays.<Ad>asList(valid, null, noHeadline, blocked,
                installed, notInstalled, withAsset));

        // Only the valid ad, the ad whose package is absent and the ad with m set survive, in
        // input order. The type 2 ad naming this app's installed package is dropped.
        assertEquals(Arrays.<Ad>asList(valid, notInstalled, withAsset), kept);
    }

    @Test
    public void adPublishesTrackingAttributesAndFiresPartialViewabilityOnce() throws Exception {
        AdTracking.getInstance().config = new AdTrackingConfig("FlurryAds", "1.0", "api-key", "app-1");
        AdSession session = session("{\"displayType\":\"banner\",\"id\":\"ad-9\"}");
        session.getController().adUnit.getProperties().add(new AdUnitProperty("videoUrl"));

        AdImpl ad = new AdImpl(session.getController().adUnit, session, "section-3");

        // The AdImpl constructor has filled the ad unit's trackingAttributes. Among them, the
        // section argument is expected under ADUNIT_ID and the template's id under AD_ID.
        Map<String, Object> attributes = session.getController().adUnit.trackingAttributes;
        assertEquals("api-key", attributes.get(AdTrackingConfig.Attribute.API_KEY.key));
        assertEquals("native", attributes.get(AdTrackingConfig.Attribute.AD_TYPE.key));
        assertEquals("section-3", attributes.get(AdTrackingConfig.Attribute.ADUNIT_ID.key));
        assertEquals(3, attributes.get(AdTrackingConfig.Attribute.AD_UNIT_DISPLAY_TYPE.key));
        assertEquals("ad-9", attributes.get(AdTrackingConfig.Attribute.AD_ID.key));
        assertEquals(102, attributes.get(AdTrackingConfig.Attribute.AD_MEDIA_TYPE.key));

        // partialViewTask is private, so reflection fetches it. Running it twice must still log
        // only one EV_PARTIAL_VIEWED.
        Field field = AdImpl.class.getDeclaredField("partialViewTask");
        field.setAccessible(true);
        AdTask partialView = (AdTask) field.get(ad);
        partialView.run();
        partialView.run();
        assertEquals(Collections.singletonList("EV_PARTIAL_VIEWED"), events(session));
    }

    @Test
    public void reporterSendsRenderedClickedClosedAndSkipsMissingSessionOrCreative() {
        AdSession session = session("{}");
        AdReporter reporter = new AdReporter(app, session) { };
        Map<String, String> params = Collections.singletonMap("k", "v");
        reporter.reportRendered(params);
        reporter.reportClicked(params);
        reporter.reportClosed(params);
        assertEquals(Arrays.asList("EV_RENDERED", "EV_CLICKED", "EV_AD_CLOSED"), events(session));
        assertEquals("v", session.getReports().get(0).args.get("k"));

        // A reporter without a session sends nothing, and so does one whose ad unit has lost its
        // creative. The count therefore stays at the three events above.
        new AdReporter(app, null) { }.reportRendered(params);
        session.getController().adUnit.creative = null;
        reporter.reportRenderFailed(params);
        assertEquals(3, events(session).size());
    }
}
