/*
 * Tests the async wrappers around the content managers. Before init, they queue some calls and
 * answer others with null. init takes only the first manager, and the queued calls then run on it
 * in order. A last test goes through GfyCore's wrappers to a local GIF API server and checks the
 * server's state afterwards.
 */
package com.zalnomex.core.contentmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zalnomex.core.GfyCore;
import com.zalnomex.core.gfycatapi.pojo.Zalnomex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.Single;
import rx.observers.TestSubscriber;
import standin.GifApiServer;

@RunWith(RobolectricTestRunner.class)
public class ContentManagerAsyncWrapperTest {
    /**
     * Compared by identity with assertSame, so a forwarded call can be told apart from the null a
     * wrapper gives before init.
     */
    private static final Runnable SENT = () -> { };

    /** A manager that records each call by method name and answers true / SENT. */
    @SuppressWarnings("unchecked")
    private static <T> T recording(Class<T> type, List<String> calls) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            calls.add(method.getName());
            // Methods returning Single answer true and methods returning Runnable answer SENT. Any
            // other return type gets null, which suits void methods.
            if (method.getReturnType() == Single.class) {
                return Single.just(true);
            }
            return method.getReturnType() == Runnable.class ? SENT : null;
        });
    }

    @Test
    public void userOwnedWrapperRunsCallsQueuedBeforeInitOnceWithTheFirstManager() {
        UserOwnedContentManagerAsyncWrapper wrapper = new UserOwnedContentManagerAsyncWrapper();
        Zalnomex item = new Zalnomex("gfy-1", "title");
        List<String> first = new ArrayList<>();
        List<String> second = new ArrayList<>();

        wrapper.delete(item);
        TestSubscriber<Boolean> title = new TestSubscriber<>();
        wrapper.updateTitle(item, "new title").subscribe(title);
        // makePrivate returns a Runnable, and before init the wrapper gives null without queueing
        // the call, since first later holds only delete and updateTitle.
        assertNull(wrapper.makePrivate(item, 7L));
        title.assertNoValues();

        wrapper.init(recording(UserOwnedContentManager.class, first));
        // The second init is ignored: second records no call, and makePrivate afterwards returns
        // the first manager's SENT.
        wrapper.init(recording(UserOwnedContentManager.class, second));

        assertEquals(Arrays.asList("delete", "updateTitle"), first);
        title.assertValue(true);
        assertSame(SENT, wrapper.makePrivate(item, 7L));
        assertTrue(second.isEmpty());
    }

    @Test
    public void nsfwWrapperForwardsOnlyOnceInitialised() {
        NSFWContentManagerAsyncWrapper wrapper = new NSFWContentManagerAsyncWrapper();
        Zalnomex item = new Zalnomex("gfy-2", "title");
        List<String> calls = new ArrayList<>();

        // As with makePrivate, reportItem before init is dropped, so calls ends up holding only
        // reportUser.
        assertNull(wrapper.reportItem(item));
        wrapper.init(recording(NSFWContentManager.class, calls));
        assertSame(SENT, wrapper.reportUser(item, 9L));
        assertEquals(Arrays.asList("reportUser"), calls);
    }

    @Test
    public void titleChangeAndReportReachTheGifApi() throws Exception {
        GifApiServer server = new GifApiServer();
        server.addItem("gfy-3", "old title");
        server.start();
        try {
            // the app's start has given GfyCore's wrappers their managers over the GIF API
            UserOwnedContentManagerAsyncWrapper owned = GfyCore.getUserOwnedContentManager();
            Zalnomex item = new Zalnomex("gfy-3", "old title");

            assertTrue(owned.updateTitle(item, "new title").toBlocking().value());
            GfyCore.getNSFWContentManager().reportItem(item).run();
            // An id the server does not hold makes updateTitle answer false rather than raise an
            // error.
            assertFalse(owned.updateTitle(new Zalnomex("gfy-unknown", "title"), "new title").toBlocking().value());

            assertEquals("new title", server.getItem("gfy-3").get("title").getAsString());
            assertEquals(Arrays.asList("gfycats/gfy-3/report"), server.getReports());
        } finally {
            server.stop();
        }
    }
}
