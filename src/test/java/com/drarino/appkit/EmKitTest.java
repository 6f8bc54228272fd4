/*
 * Runs EmKit end to end under Robolectric against CxpStandInServer. The server records every
 * request as an Exchange with its stream, action, host and JSON body, and answers pulls with the
 * kconf and plaset2b streams set in setUp. Each test starts the kit on a new Activity and then
 * waits in wall-clock polling loops for the service's background work: caches filled, pushes
 * received, models reported. Private fields are read by reflection. resetKit clears the EmKit
 * singleton and its environment before and after each test, so no test reuses another's instance.
 */
package com.drarino.appkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ImageView;

import com.drarino.appkit.enums.EmAssetFormat;
import com.drarino.appkit.enums.EmAssetType;
import com.drarino.appkit.enums.EmExperienceType;
import com.drarino.appkit.enums.EmKitEnvironment;
import com.drarino.appkit.exception.EmApiRequestException;
import com.drarino.appkit.exception.EmServiceNotStartedException;
import com.google.gson.JsonArray;
import com.moat.analytics.mobile.emo.MoatFactory;
import com.moat.analytics.mobile.emo.NativeDisplayTracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.CxpStandInServer;

@RunWith(RobolectricTestRunner.class)
public class EmKitTest {
    /**
     * Plaset answer with ttl and ttp of 3600 and three triggers. t1 "itpizza" leads through x1, c1
     * and asset a1 to gif/thumb content. t2 "itpizza party" leads through x2, which has ad ad1 for
     * adv1 and cmp1, to c2 and asset a2, png/full. t3, whose term ends in u+1f600, shares x1 with
     * t1. Each object table starts with a "#header" row that names its columns.
     */
    private static final String PLASET_TOPICS = "{\"plaset-reset\":{\"ttl\":3600,\"ttp\":3600,\"plaset\":{\"id\":\"pl1\",\"gps_id\":\"g1\","
            + "\"trigset\":{\"t1\":[[\"x1\",\"5\",null]],\"t2\":[[\"x2\",\"7\",\"tx-9\"]],\"t3\":[[\"x1\",\"3\",null]]},\"objs\":{"
            + "\"trs\":{\"#header\":[\"te\",\"ty\"],\"t1\":[\"itpizza\",\"x\"],\"t2\":[\"itpizza party\",\"x\"],\"t3\":[\"ieu+1f600\",\"x\"]},"
            + "\"xps\":{\"#header\":[\"cos\",\"ad\",\"cg\"],\"x1\":[[\"c1\"],null,\"cg1\"],\"x2\":[[\"c2\"],\"ad1\",\"cg2\"]},"
            + "\"cos\":{\"#header\":[\"ct\",\"cl\",\"ras\"],\"c1\":[\"gif\",\"cl1\",[\"a1\"]],\"c2\":[\"sti\",\"cl2\",[\"a2\"]]},"
            + "\"ras\":{\"#header\":[\"re\",\"rf\",\"co\"],\"a1\":[\"gif\",\"thumb\",\"c1\"],\"a2\":[\"png\",\"full\",\"c2\"]},"
            + "\"ads\":{\"#header\":[\"av\",\"ca\"],\"ad1\":[\"adv1\",\"cmp1\"]}}}}}";

    private CxpStandInServer server;

    @Before
    public void setUp() throws Exception {
        // Resetting before the kit starts means a singleton left over from an earlier run cannot
        // carry into this test.
        resetKit();
        server = CxpStandInServer.start();
        // plaset2b carries "psx-1", and the first test expects that value to end up as
        // EmStream.DEV_APP's psx.
        server.setStream("kconf", null, kconf(""));
        server.setStream("plaset2b", "psx-1", PLASET_TOPICS);
    }

    @After
    public void tearDown() throws Exception {
        // A test can fail before it starts the kit, so the service may be null here.
        EmService service = EmKit.getInstance().getService();
        if (service != null) {
            service.stopSyncService();
        }
        server.stop();
        resetKit();
    }

    @Test
    public void startSendsActivatePullsBothStreamsAndStoresThem() throws Exception {
        startKit();

        // Starting the kit pushes app-activate; its host is the production host because resetKit
        // sets the Production environment.
        List<CxpStandInServer.Exchange> activate = await("devapp", "push", "app-activate", 1);
        assertEquals("cxp.example", activate.get(0).host);
        await("kconf", "pull", null, 1);
        await("plaset2b", "pull", null, 1);
        EmService service = awaitCaches();

        // Reads private storage by reflection, so renaming _localStorage breaks the test here
        // rather than in an assertion.
        EmLocalStorage storage = (EmLocalStorage) field(service, "_localStorage");
        String deviceId = storage.getValue(EmLocalStorage.EmKeyValueKey.DRARINO_GENERATED_DEVICE_ID);
        // The generated device id is 32 characters long and must equal the "de" value in the
        // identity object of the activate body.
        assertEquals(32, deviceId.length());
        assertEquals(deviceId, activate.get(0).body.getAsJsonObject("identity").get("de").getAsString());
        // The cached kconf keeps both conditions from kconf(), the nocase one and the emoji one,
        // checked by their type and code-point strings.
        assertTrue(storage.getValue(EmLocalStorage.EmKeyValueKey.CACHED_KCONF_STREAM).contains("\"nocase\""));
        assertTrue(storage.getValue(EmLocalStorage.EmKeyValueKey.CACHED_KCONF_STREAM).contains("U+1F600"));
        assertTrue(storage.getValue(EmLocalStorage.EmKeyValueKey.CACHED_PLACET_STREAM).contains("itpizza party"));
        assertEquals("psx-1", EmStream.DEV_APP.getPsx());
    }

    @Test
    public void aNewServiceWithinTheTtpReadsTheStreamsFromTheDatabase() throws Exception {
        startKit();
        awaitCaches();
        String deviceId = EmKit.getInstance().getIdentity().getDrarinoGeneratedDeviceID();
        EmKit.getInstance().getService().stopSyncService();

        // A new service is started while the ttp still holds, so the streams are read from
        // storage. Each stream must therefore still have been pulled only once overall, while a
        // second activate is pushed.
        resetKit();
        startKit();
        await("devapp", "push", "app-activate", 2);
        EmService service = awaitCaches();

        assertEquals(1, count("kconf", "pull", null));
        assertEquals(1, count("plaset2b", "pull", null));
        // The device id survives the restart, so it comes back from storage rather than being
        // generated again.
        assertEquals(deviceId, EmKit.getInstance().getIdentity().getDrarinoGeneratedDeviceID());
        // the cached config came back with its language-module conditions: "hello" is tagged
        service.processEvent(new EmMessageSendEvent("well hello there", new EmChat("chat-1", 2))).join();
        // Pushes the queued events now, so the lm-tag log can be awaited.
        service.stopSyncServiceAndPushDelayedEvents();
        assertEquals(1, await("klog", "push", "lm-tag", 1).size());
    }

    @Test
    public void messageSendsArePushedWithTheirHeaderRowAndDisabledTopicsLeftOut() throws Exception {
        // exp-open is disabled in this config, so the experience-open event sent below must never
        // be pushed.
        server.setStream("kconf", null, kconf("\"exp-open\""));
        startKit();
        EmService service = awaitCaches();
        EmExperience experience = EmKit.getInstance().createExperience(EmExperienceType.Suggestions);
        // join() blocks until the event has been processed, so each event is queued before the
        // next line runs.
        service.processEvent(new EmExperienceOpenEvent(experience)).join();

        service.processEvent(new EmMessageSendEvent("hi", new EmChat("chat-1", 2))).join();

        CxpStandInServer.Exchange push = await("devapp", "push", "message-send", 1).get(0);
        JsonArray rows = push.body.getAsJsonObject("topics").getAsJsonArray("message-send");
        // Each topic is an array of rows whose first row is the header; the single event row here
        // must hold 1 at index 1.
        assertEquals("[\"ss\",\"mc\",\"gp\"]", rows.get(0).toString());
        assertEquals(1, rows.get(1).getAsJsonArray().get(1).getAsInt());
        assertFalse(push.body.getAsJsonObject("topics").has("exp-open"));
    }

    @Test
    public void aServerErrorAnswerGivesItsCodeAndMessage() throws Exception {
        startKit();
        EmService service = awaitCaches();
        // From here on every answer is a 503 with this message, so post is called directly by
        // reflection to get hold of the exception it throws.
        server.answerWithError(503, "down for maintenance");
        Method post = EmService.class.getDeclaredMethod("post", String.class, Object.class);
        post.setAccessible(true);
        try {
            post.invoke(service, "streams/kconf/_pull", service.new PullStreamRequest(EmStream.K_CONF));
            fail("an error answer must throw");
        } catch (InvocationTargetException e) {
            // Method.invoke wraps whatever the method throws, so the EmApiRequestException is
            // taken from the cause.
            EmApiRequestException error = (EmApiRequestException) e.getCause();
            assertEquals(Integer.valueOf(503), error.getCode());
            assertEquals("down for maintenance", error.getMessage());
        }
    }

    @Test
    public void setKitEnvironmentFlushesAndRestartsAgainstTheNewHost() throws Exception {
        startKit();
        EmService service = awaitCaches();
        service.processEvent(new EmMessageSendEvent("hi", new EmChat("chat-1", 2))).join();
        await("devapp", "push", "message-send", 1);
        // The exp-close event is only queued, not pushed, when the environment is switched.
        service.processEvent(new EmExperienceCloseEvent(EmKit.getInstance().createExperience(EmExperienceType.Suggestions))).join();

        // The switch must first push queued events to the old host, then restart the service and
        // pull kconf again from the QA host.
        EmKit.setKitEnvironment(EmKitEnvironment.QA);

        CxpStandInServer.Exchange flush = await("devapp", "push", "exp-close", 1).get(0);
        assertEquals("cxp.example", flush.host);
        // matching keeps the server's order, so index 1 is the kconf pull made after the restart.
        await("kconf", "pull", null, 2);
        CxpStandInServer.Exchange pull = matching("kconf", "pull", null).get(1);
        assertEquals("qa-cxp.example", pull.host);
    }

    @Test
    public void experiencesMatchTypedTextWithTheLongestTokensAndSendTheirOpenAndClose() throws Exception {
        // Before startService there is no service, so creating an experience must throw.
        try {
            EmKit.getInstance().createExperience(EmExperienceType.Suggestions);
            fail("no experience before startService");
        } catch (EmServiceNotStartedException expected) {
        }
        startKit();
        EmService service = awaitCaches();
        EmExperience experience = EmKit.getInstance().createExperience(EmExperienceType.Suggestions);
        List<EmModel> models = listen(experience);
        experience.openExperience();

        // "Pizza party" followed by the surrogate pair D83D DE00, which is U+1F600, must give two
        // tokens: t3 for the emoji and t2 for the two-word term. t1 "pizza" is dropped in favour
        // of the longer token, and the capital P does not matter.
        EmKit.getInstance().textChanged("Pizza party \uD83D\uDE00");
        List<EmAnalyzerToken> tokens = awaitModel(models, 1).getAnalyzerTokens();
        assertEquals(2, tokens.size());
        assertEquals("t3", tokens.get(0).getTriggerID());
        assertEquals("t2", tokens.get(1).getTriggerID());
        // t2 leads through x2 and c2 to asset a2, which is a png at full size.
        EmContent content = models.get(0).getContentForToken(tokens.get(1)).get(0);
        assertEquals(EmAssetType.PNG, content.getAsset(EmAssetFormat.Full).getAssetType());

        // the banned word drops the branded trigger set, so the shorter unbranded term matches
        EmKit.getInstance().textChanged("pizza party damn");
        // Only t1 is left, and it leads through x1 and c1 to asset a1, a gif at thumbnail size.
        tokens = awaitModel(models, 2).getAnalyzerTokens();
        assertEquals(1, tokens.size());
        assertEquals("t1", tokens.get(0).getTriggerID());
        content = models.get(1).getContentForToken(tokens.get(0)).get(0);
        assertEquals(EmAssetType.GIF, content.getAsset(EmAssetFormat.Thumbnail).getAssetType());

        experience.closeExperience();
        // The open and close events are queued off the test thread, so both are pushed and awaited
        // here.
        awaitFlushed(service, "exp-open", "exp-close");
    }

    @Test
    public void contentEventsDriveTheMoatTrackerAndArePushed() throws Exception {
        Activity activity = startKit();
        EmService service = awaitCaches();
        EmExperience experience = EmKit.getInstance().createExperience(EmExperienceType.Suggestions);
        List<EmModel> models = listen(experience);
        EmKit.getInstance().textChanged("pizza party");
        EmContent content = awaitModel(models, 1).getMatches().get(0).getContents().get(0);
        EmChat chat = new EmChat("chat-1", 3);
        ImageView view = new ImageView(activity);

        content.contentAppeared(chat, view);
        content.contentSelected(chat);
        content.contentShared(chat, 2);
        // The receive URL carries ma, co, adv, cmp, ad and env parameters; the tracker's client
        // level 1 and 2 ids checked below must equal its adv and cmp values.
        EmKit.getInstance().logEvent(new EmContentRecieveEvent(chat,
                "https://cdn.example/a.gif?ma=m1&co=c1&adv=adv1&cmp=cmp1&ad=ad1&env=\"production\"", view));
        NativeDisplayTracker tracker = null;
        // One 10 s deadline covers both waits: the tracker starting and the tracker stopping.
        long deadline = System.currentTimeMillis() + 10000;
        while (tracker == null || !tracker.isTracking()) {
            assertTrue("no Moat tracker started", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            for (NativeDisplayTracker created : MoatFactory.getCreatedTrackers()) {
                // Picks the tracker for this view out of every tracker the factory has created,
                // and keeps polling until that tracker reports that it is tracking.
                tracker = created.getView() == view ? created : tracker;
            }
        }
        assertEquals("adv1", tracker.getAdIds().get("moatClientLevel1"));
        assertEquals("cmp1", tracker.getAdIds().get("moatClientLevel2"));

        content.contentDisappeared(view);
        while (tracker.isTracking()) {
            assertTrue("the Moat tracker did not stop", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
        // Each of the four content events must reach the server under its own topic.
        awaitFlushed(service, "con-view", "con-select", "con-share", "con-receive");
    }

    @Test
    public void goingToTheBackgroundSendsTheDeactivateEventWithTheLocationAndPushesBothStreams() throws Exception {
        // Granting fine location permission lets the kit read the fix simulated below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        EmKit.getInstance().startService("app-1", controller.get());
        EmService service = awaitCaches();
        LocationManager locationManager = (LocationManager) controller.get().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(locationManager.getBestProvider(new Criteria(), false));
        location.setLatitude(1.5);
        location.setLongitude(-2.25);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(location);
        // Idles the main looper so that location callbacks posted there run before the message
        // event is processed.
        shadowOf(Looper.getMainLooper()).idle();
        service.processEvent(new EmMessageSendEvent("hello there", new EmChat("chat-1", 2))).join();
        await("devapp", "push", "message-send", 1);

        // Pausing and stopping the only Activity sends the app to the background; that must push
        // app-deactivate and also an lm-tag log to klog.
        controller.pause().stop();

        JsonArray rows = await("devapp", "push", "app-deactivate", 1).get(0).body.getAsJsonObject("topics").getAsJsonArray("app-deactivate");
        // gp is the last column of the header row; the data row must hold the fix as "lat,lng", so
        // 1.5 and -2.25 give "1.5,-2.25".
        int gp = rows.get(0).getAsJsonArray().size() - 1;
        assertEquals("\"gp\"", rows.get(0).getAsJsonArray().get(gp).toString());
        assertEquals("1.5,-2.25", rows.get(1).getAsJsonArray().get(gp).getAsString());
        await("klog", "push", "lm-tag", 1);
    }

    private static List<EmModel> listen(EmExperience experience) {
        // A thread-safe list, so a polling loop can read it while the listener adds to it.
        final List<EmModel> models = new CopyOnWriteArrayList<>();
        experience.addExperienceListener(new EmExperienceListener() {
            @Override
            public void onModelChanged(EmExperience changed, EmModel model) {
                models.add(model);
            }
        });
        return models;
    }

    /**
     * Waits up to 10 s for at least count models, idling the main looper each round so posted
     * listener calls can run, and returns the count-th one, so a count of 2 gives the second
     * model.
     */
    private static EmModel awaitModel(List<EmModel> models, int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (models.size() < count) {
            assertTrue("no model reported in time", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return models.get(count - 1);
    }

    /** Pushes the delayed events until every topic has reached the server (events are queued off the test thread). */
    private void awaitFlushed(EmService service, String... topics) throws InterruptedException {
        // One deadline covers every topic; each round pushes the delayed events again, so a topic
        // queued after an earlier push is still sent.
        long deadline = System.currentTimeMillis() + 10000;
        for (String topic : topics) {
            while (count("devapp", "push", topic) == 0) {
                assertTrue(topic + " not pushed in time", System.currentTimeMillis() < deadline);
                Thread.sleep(20);
                service.stopSyncServiceAndPushDelayedEvents();
            }
        }
    }

    /** A kit config with a banned word, two language-module patterns and the given disabled topics. */
    private static String kconf(String disabledTopics) {
        // disabledTopics is pasted raw into the JSON array, so callers pass JSON-quoted names, or
        // nothing for an empty array.
        return "{\"kconf-reset\":{\"ttl\":3600,\"ttp\":3600,\"config\":{\"id\":\"c1\","
                + "\"con_rules\":{\"banned_words\":[\"damn\"]},\"kit_props\":{\"disabled_events\":[" + disabledTopics + "]},"
                + "\"dip\":{\"lm\":{\"id\":\"lm1\",\"categories\":[{\"id\":\"cat\",\"elements\":[{\"id\":\"el\",\"name\":\"smile\","
                + "\"patterns\":[{\"id\":\"p1\",\"name\":\"p\",\"conditions\":[{\"id\":\"k1\",\"type\":\"nocase\",\"params\":{\"text\":\"hello\"}}]},"
                + "{\"id\":\"p2\",\"name\":\"e\",\"conditions\":[{\"id\":\"k2\",\"type\":\"emoji\",\"params\":{\"unicode\":\"U+1F600\"}}]}]}]}]}}}}}";
    }

    private Activity startKit() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EmKit.getInstance().startService("app-1", activity);
        return activity;
    }

    private EmService awaitCaches() throws Exception {
        EmService service = EmKit.getInstance().getService();
        long deadline = System.currentTimeMillis() + 10000;
        // Both caches are private fields filled by the service's background pulls; they are
        // checked every 20 ms for up to 10 s.
        while (field(service, "_cachedConfig") == null || field(service, "_cachedPlasetData") == null) {
            assertTrue("streams not cached in time", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
        // the caches are set just before they are written to the database
        Thread.sleep(100);
        return service;
    }

    /**
     * Polls the recorded exchanges until at least count of them match, fails after 10 s, and
     * returns every match, which can be more than count.
     */
    private List<CxpStandInServer.Exchange> await(String stream, String action, String topic, int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (matching(stream, action, topic).size() < count) {
            assertTrue(stream + " " + action + " " + topic + " not received in time", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
        return matching(stream, action, topic);
    }

    private int count(String stream, String action, String topic) {
        return matching(stream, action, topic).size();
    }

    /**
     * With a null topic, any exchange of that stream and action matches; otherwise the body's
     * topics object must contain that key. Results keep the order of getExchanges.
     */
    private List<CxpStandInServer.Exchange> matching(String stream, String action, String topic) {
        List<CxpStandInServer.Exchange> found = new ArrayList<>();
        for (CxpStandInServer.Exchange exchange : server.getExchanges()) {
            if (exchange.streamType.equals(stream) && exchange.action.equals(action)
                    && (topic == null || exchange.body.getAsJsonObject("topics").has(topic))) {
                found.add(exchange);
            }
        }
        return found;
    }

    /**
     * Looks only at fields declared on the object's own class, not on its superclasses.
     */
    private static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * Clears the static singleton and sets the environment back to Production, then checks that
     * getInstance still returns an instance, so each test starts from a new kit.
     */
    private static void resetKit() throws Exception {
        Field instance = EmKit.class.getDeclaredField("_kitInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field environment = EmKit.class.getDeclaredField("_kitEnvironment");
        environment.setAccessible(true);
        environment.set(null, EmKitEnvironment.Production);
        assertNotNull(EmKit.getInstance());
    }
}
