/*
 * Checks CleverAdRequest and CleverKeywordRequest against an ObsadexAdServer that records each
 * request it receives. A new server is started for each test and stopped after it. Results arrive
 * through callbacks that write into the two AtomicReferences shared with the test thread.
 * awaitAnswer polls those references while idling the main looper, so callbacks posted there can
 * run.
 */
package com.obsadex.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import standin.obsadex.ObsadexAdServer;

@RunWith(RobolectricTestRunner.class)
public class CleverRequestTest {
    private ObsadexAdServer server;
    private Context context;
    /**
     * Last successful result, a PnList or a JSONObject. Null means nothing has arrived yet, so
     * tests reset it before waiting again.
     */
    private final AtomicReference<Object> answer = new AtomicReference<>();
    private final AtomicReference<String> failure = new AtomicReference<>();
    /**
     * Callback for loadPackages: a PnList goes to answer and a failure message to failure.
     */
    private final ResponseCallback answerCallback = new ResponseCallback() {
        @Override
        public void onPnList(PnList pnList) {
            answer.set(pnList);
        }

        @Override
        public void onFailed(String message) {
            failure.set(message);
        }
    };

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = new ObsadexAdServer().start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls up to 1000 rounds of idling the main looper and sleeping 10 ms, about ten seconds, and
     * stops at the first answer or failure. It fails on a failure message but not on timeout, so
     * callers must still check answer.
     */
    private void awaitAnswer() throws InterruptedException {
        for (int i = 0; i < 1000 && answer.get() == null && failure.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNull(failure.get());
    }

    @Test
    public void loadPackagesSendsTheListAndParsesThePnlistOnEachRunAfresh() throws Exception {
        CleverAdRequest request = new CleverAdRequest(context);

        request.loadPackages(Arrays.asList("com.a", "com.b"), "feed", answerCallback);
        awaitAnswer();
        assertEquals(Arrays.asList("com.a", "com.b"), ((PnList) answer.get()).getList());
        // The package list is sent as a JSON array of objects, with p set to the package name and
        // v empty.
        assertEquals("[{\"p\":\"com.a\",\"v\":\"\"},{\"p\":\"com.b\",\"v\":\"\"}]", server.received.get(0).clever().toString());

        answer.set(null);
        request.loadPackages(Arrays.asList("com.a", "com.b"), "feed", answerCallback);
        awaitAnswer();
        assertEquals(2, server.received.size());
        ObsadexAdServer.Received first = server.received.get(0), second = server.received.get(1);
        assertEquals(1, second.values("clever").size());
        assertEquals(1, second.values("app_id").size());
        assertEquals(first.params.size(), second.params.size());
    }

    @Test
    public void anEmptyListAfterALoadSendsNoRequest() throws Exception {
        CleverAdRequest request = new CleverAdRequest(context);
        request.loadPackages(Arrays.asList("com.a"), "feed", answerCallback);
        awaitAnswer();

        answer.set(null);
        // An empty list must produce neither a callback nor a request. The shorter loop, 200
        // rounds of about 10 ms, waits about two seconds to show that nothing arrives.
        request.loadPackages(Collections.<String>emptyList(), "feed", answerCallback);
        for (int i = 0; i < 200 && answer.get() == null && failure.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNull(answer.get());
        assertNull(failure.get());
        assertEquals(1, server.received.size());
    }

    @Test
    public void loadKeywordsPostsTheKeywords() throws Exception {
        CleverKeywordRequest request = new CleverKeywordRequest(context);
        request.setCallback(new RequestCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                answer.set(result);
            }

            @Override
            public void onFailed(String message) {
                failure.set(message);
            }
        });

        // The keywords must go to /keyword with is_clever=1. The clever parameter holds one object
        // mapping the arguments in order to p, v, ul, kw and fl, and the reply's status of 1 is
        // read from the JSON result.
        request.loadKeywords("com.a", "1", Collections.singletonList("u1"), "chess", "none");
        awaitAnswer();

        assertEquals(1, ((JSONObject) answer.get()).getInt("status"));
        ObsadexAdServer.Received post = server.received.get(0);
        assertEquals("/keyword", post.path);
        assertEquals(Collections.singletonList("1"), post.values("is_clever"));
        assertEquals("[{\"p\":\"com.a\",\"v\":\"1\",\"ul\":[\"u1\"],\"kw\":\"chess\",\"fl\":\"none\"}]", post.clever().toString());
    }
}
