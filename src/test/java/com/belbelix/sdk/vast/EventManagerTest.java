/*
 * Tests that broadcast media-loading events reach only the subscribers whose URL matches the
 * event. The subscriber helper builds a VastMediaLoadingEventSubscriber for one URL, appends each
 * loaded or error callback to a list, counts down a latch, and registers it with the EventManager
 * singleton. The test sends events for two subscribed URLs and one unsubscribed URL. It then uses
 * one more publish as a barrier before checking that each list holds only its own event.
 */
package com.belbelix.sdk.vast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventManagerTest {

    private static VastMediaLoadingEventSubscriber subscriber(String url, final List<String> received,
                                                              final CountDownLatch latch) {
        // The subscriber is registered with the shared singleton, so every test must unsubscribe
        // what it creates or later events would still reach it.
        VastMediaLoadingEventSubscriber subscriber = new VastMediaLoadingEventSubscriber(url);
        subscriber.setListener(new VastMediaLoadingEventSubscriber.Listener() {
            @Override
            public void onLoaded(String requestUrl, String cacheUrl) {
                received.add("loaded " + requestUrl + " " + cacheUrl);
                latch.countDown();
            }

            @Override
            public void onError(String requestUrl, String errorMessage) {
                received.add("error " + requestUrl + " " + errorMessage);
                latch.countDown();
            }
        });
        EventManager.getInstance().subscribe(subscriber, VastMediaLoadingEventSubscriber.getEventActions());
        return subscriber;
    }

    @Test
    public void eachSubscriberGetsOnlyTheEventsOfItsUrl() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<String> a = new CopyOnWriteArrayList<>();
        List<String> b = new CopyOnWriteArrayList<>();
        // Two counts: one for a's loaded event and one for b's error; c has no subscriber, so
        // nothing counts down for it.
        CountDownLatch latch = new CountDownLatch(2);
        VastMediaLoadingEventSubscriber first = subscriber("http://m/a", a, latch);
        VastMediaLoadingEventSubscriber second = subscriber("http://m/b", b, latch);

        VastMediaLoadingEventSubscriber.sendLoaded(context, "http://m/a", "/cache/a");
        VastMediaLoadingEventSubscriber.sendError(context, "http://m/b", "404");
        // Sent to a URL nobody listens for; the final assertions show it reached neither a nor b.
        VastMediaLoadingEventSubscriber.sendLoaded(context, "http://m/c", "/cache/c");

        assertTrue(latch.await(5, TimeUnit.SECONDS));
        EventManager.getInstance().unsubscribe(first);
        EventManager.getInstance().unsubscribe(second);
        // the worker runs tasks in order: once this publish is delivered, the one for c was too
        CountDownLatch done = new CountDownLatch(1);
        VastMediaLoadingEventSubscriber last = subscriber("http://m/d", new CopyOnWriteArrayList<String>(), done);
        // A null error message is accepted; only its delivery to d matters, since d acts as the
        // ordering barrier.
        VastMediaLoadingEventSubscriber.sendError(context, "http://m/d", null);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        EventManager.getInstance().unsubscribe(last);

        // Exactly one entry per list: a received only its loaded event and b only its error, with
        // nothing from c or from each other's URL.
        assertEquals("[loaded http://m/a /cache/a]", a.toString());
        assertEquals("[error http://m/b 404]", b.toString());
    }
}
