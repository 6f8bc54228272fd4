package com.drarino.appkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.drarino.appkit.enums.EmExperienceType;
import com.drarino.appkit.enums.EmKitEnvironment;
import com.drarino.appkit.exception.EmApiRequestException;
import com.google.gson.JsonArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import standin.CxpStandInServer;

@RunWith(RobolectricTestRunner.class)
public class EmKitTest {
    private static final String KCONF_TOPICS = "{\"kconf-reset\":{\"ttl\":3600,\"ttp\":3600,\"config\":{\"id\":\"c1\","
            + "\"kit_props\":{\"disabled_events\":[\"exp-open\"]},"
            + "\"dip\":{\"lm\":{\"id\":\"lm1\",\"categories\":[{\"id\":\"cat\",\"elements\":[{\"id\":\"el\",\"name\":\"smile\","
            + "\"patterns\":[{\"id\":\"p1\",\"name\":\"p\",\"conditions\":[{\"id\":\"k1\",\"type\":\"nocase\",\"params\":{\"text\":\"hello\"}}]},"
            + "{\"id\":\"p2\",\"name\":\"e\",\"conditions\":[{\"id\":\"k2\",\"type\":\"emoji\",\"params\":{\"unicode\":\"U+1F600\"}}]}]}]}]}}}}}";
    private static final String PLASET_TOPICS = "{\"plaset-reset\":{\"ttl\":3600,\"ttp\":3600,\"plaset\":{\"id\":\"pl1\",\"gps_id\":\"g1\","
            + "\"trigset\":{},\"objs\":{\"trs\":{\"#header\":[\"te\",\"ty\"],\"t1\":[\"pizza\",\"term\"]}}}}}";

    private CxpStandInServer server;

    @Before
    public void setUp() throws Exception {
        resetKit();
        server = CxpStandInServer.start();
        server.setStream("kconf", null, KCONF_TOPICS);
        server.setStream("plaset2b", "psx-1", PLASET_TOPICS);
    }

    @After
    public void tearDown() throws Exception {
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

        List<CxpStandInServer.Exchange> activate = await("devapp", "push", "app-activate", 1);
        assertEquals("cxp.example", activate.get(0).host);
        await("kconf", "pull", null, 1);
        await("plaset2b", "pull", null, 1);
        EmService service = awaitCaches();

        EmLocalStorage storage = (EmLocalStorage) field(service, "_localStorage");
        String deviceId = storage.getValue(EmLocalStorage.EmKeyValueKey.DRARINO_GENERATED_DEVICE_ID);
        assertEquals(32, deviceId.length());
        assertEquals(deviceId, activate.get(0).body.getAsJsonObject("identity").get("de").getAsString());
        assertTrue(storage.getValue(EmLocalStorage.EmKeyValueKey.CACHED_KCONF_STREAM).contains("\"nocase\""));
        assertTrue(storage.getValue(EmLocalStorage.EmKeyValueKey.CACHED_KCONF_STREAM).contains("U+1F600"));
        assertTrue(storage.getValue(EmLocalStorage.EmKeyValueKey.CACHED_PLACET_STREAM).contains("pizza"));
        assertEquals("psx-1", EmStream.DEV_APP.getPsx());
    }

    @Test
    public void aNewServiceWithinTheTtpReadsTheStreamsFromTheDatabase() throws Exception {
        startKit();
        awaitCaches();
        String deviceId = EmKit.getInstance().getIdentity().getDrarinoGeneratedDeviceID();
        EmKit.getInstance().getService().stopSyncService();

        resetKit();
        startKit();
        await("devapp", "push", "app-activate", 2);
        EmService service = awaitCaches();

        assertEquals(1, count("kconf", "pull", null));
        assertEquals(1, count("plaset2b", "pull", null));
        assertEquals(deviceId, EmKit.getInstance().getIdentity().getDrarinoGeneratedDeviceID());
        // the cached config came back with its language-module conditions: "hello" is tagged
        service.processEvent(new EmMessageSendEvent("well hello there", new EmChat("chat-1", 2))).join();
        service.stopSyncServiceAndPushDelayedEvents();
        assertEquals(1, await("klog", "push", "lm-tag", 1).size());
    }

    @Test
    public void messageSendsArePushedWithTheirHeaderRowAndDisabledTopicsLeftOut() throws Exception {
        startKit();
        EmService service = awaitCaches();
        EmExperience experience = EmKit.getInstance().createExperience(EmExperienceType.Suggestions);
        service.processEvent(new EmExperienceOpenEvent(experience)).join();

        service.processEvent(new EmMessageSendEvent("hi", new EmChat("chat-1", 2))).join();

        CxpStandInServer.Exchange push = await("devapp", "push", "message-send", 1).get(0);
        JsonArray rows = push.body.getAsJsonObject("topics").getAsJsonArray("message-send");
        assertEquals("[\"ss\",\"mc\",\"gp\"]", rows.get(0).toString());
        assertEquals(1, rows.get(1).getAsJsonArray().get(1).getAsInt());
        assertFalse(push.body.getAsJsonObject("topics").has("exp-open"));
    }

    @Test
    public void aServerErrorAnswerGivesItsCodeAndMessage() throws Exception {
        startKit();
        EmService service = awaitCaches();
        server.answerWithError(503, "down for maintenance");
        Method post = EmService.class.getDeclaredMethod("post", String.class, Object.class);
        post.setAccessible(true);
        try {
            post.invoke(service, "streams/kconf/_pull", service.new PullStreamRequest(EmStream.K_CONF));
            fail("an error answer must throw");
        } catch (InvocationTargetException e) {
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
        service.processEvent(new EmExperienceCloseEvent(EmKit.getInstance().createExperience(EmExperienceType.Suggestions))).join();

        EmKit.setKitEnvironment(EmKitEnvironment.QA);

        CxpStandInServer.Exchange flush = await("devapp", "push", "exp-close", 1).get(0);
        assertEquals("cxp.example", flush.host);
        await("kconf", "pull", null, 2);
        CxpStandInServer.Exchange pull = matching("kconf", "pull", null).get(1);
        assertEquals("qa-cxp.example", pull.host);
    }

    private void startKit() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EmKit.getInstance().startService("app-1", activity);
    }

    private EmService awaitCaches() throws Exception {
        EmService service = EmKit.getInstance().getService();
        long deadline = System.currentTimeMillis() + 10000;
        while (field(service, "_cachedConfig") == null || field(service, "_cachedPlasetData") == null) {
            assertTrue("streams not cached in time", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
        // the caches are set just before they are written to the database
        Thread.sleep(100);
        return service;
    }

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

    private static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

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
