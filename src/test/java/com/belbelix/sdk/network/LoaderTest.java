/*
 * Tests a background loader: the work runs on a thread named after the loader, and each outcome
 * comes back once on the main looper. TestLoadable blocks in load() until its proceed latch is
 * released, so a test can cancel or release the loader while the load is in progress.
 * RecordingCallback logs each callback and whether the loader still reported loading at that
 * point. idleUntilCalled polls the Robolectric main looper, because callbacks are posted there and
 * do not run until the looper is idled.
 */
package com.belbelix.sdk.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.annotation.NonNull;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoaderTest {

    /** Waits in load() until released or interrupted; fails with its error if one is set. */
    private static final class TestLoadable implements Loader.Loadable {
        /**
         * Counted down once load() is entered, so a test that awaits it knows the worker is parked
         * in proceed.await() before it cancels or releases.
         */
        final CountDownLatch started = new CountDownLatch(1);
        /**
         * Blocks load() until counted down; tests that want an immediate finish release it before
         * startLoading.
         */
        final CountDownLatch proceed = new CountDownLatch(1);
        /**
         * Counted down in the finally, so it fires whether load() returns, throws the set error,
         * or is interrupted.
         */
        final CountDownLatch finished = new CountDownLatch(1);
        volatile boolean canceled;
        volatile boolean interrupted;
        volatile Thread loadThread;
        /**
         * Thrown only after proceed is released and only when non-null; left null, load()
         * completes normally.
         */
        IOException error;

        @Override
        public void cancelLoad() {
            canceled = true;
        }

        @Override
        public boolean isLoadCanceled() {
            return canceled;
        }

        @Override
        public void load() throws IOException, InterruptedException {
            // Captured so a test can check the worker thread's name and that it is not the main
            // thread.
            loadThread = Thread.currentThread();
            started.countDown();
            try {
                proceed.await();
            } catch (InterruptedException e) {
                interrupted = true;
                // Rethrown after setting the flag so the loader itself sees the interruption and
                // can report the load as canceled.
                throw e;
            } finally {
                finished.countDown();
            }
            if (error != null) {
                throw error;
            }
        }
    }

    /** Records each callback as "completed" / "canceled" / "error:<message>" and where it ran. */
    private static final class RecordingCallback implements Loader.Callback {
        final List<String> calls = new ArrayList<>();
        Loader loader;
        boolean loadingDuringCallback;
        Thread callbackThread;

        private void record(String call) {
            calls.add(call);
            callbackThread = Thread.currentThread();
            // Reads isLoading() from inside the callback, so a test can assert the loader has
            // already cleared its loading state before calling back.
            loadingDuringCallback = loader.isLoading();
        }

        @Override
        public void onLoadCanceled(@NonNull Loader.Loadable loadable) {
            record("canceled");
        }

        @Override
        public void onLoadCompleted(@NonNull Loader.Loadable loadable) {
            record("completed");
        }

        @Override
        public void onLoadError(@NonNull Loader.Loadable loadable, @NonNull IOException exception) {
            record("error:" + exception.getMessage());
        }
    }

    private static void idleUntilCalled(RecordingCallback callback) throws InterruptedException {
        // Bounded at 200 rounds of 10 ms, about 2 s, and stops at the first recorded call; each
        // idle runs whatever the worker has posted to the main looper.
        for (int i = 0; i < 200 && callback.calls.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void loadsOffTheCallerThreadAndCallsBackOnItsLooper() throws Exception {
        Loader loader = new Loader("Test_Loader");
        RecordingCallback callback = new RecordingCallback();
        callback.loader = loader;
        TestLoadable loadable = new TestLoadable();
        // Released before starting, so load() returns as soon as it begins and the load completes.
        loadable.proceed.countDown();

        loader.startLoading(loadable, callback);
        // Checked straight after startLoading and before any idling, so it shows the loader is
        // busy even though no callback has run yet.
        assertTrue(loader.isLoading());
        idleUntilCalled(callback);

        assertEquals("Test_Loader", loadable.loadThread.getName());
        assertNotSame(Looper.getMainLooper().getThread(), loadable.loadThread);
        assertSame(Looper.getMainLooper().getThread(), callback.callbackThread);
        assertEquals(1, callback.calls.size());
        assertEquals("completed", callback.calls.get(0));
        assertFalse(callback.loadingDuringCallback);

        TestLoadable failing = new TestLoadable();
        failing.error = new IOException("boom");
        failing.proceed.countDown();
        callback.calls.clear();
        // The same loader is reused after the completed load, which shows it accepts a new load
        // once the previous callback has run.
        loader.startLoading(failing, callback);
        idleUntilCalled(callback);
        assertEquals("error:boom", callback.calls.get(0));
        loader.release();
    }

    @Test
    public void cancelStopsTheLoadAndReportsItCanceled() throws Exception {
        Loader loader = new Loader("Test_Loader");
        RecordingCallback callback = new RecordingCallback();
        callback.loader = loader;
        TestLoadable loadable = new TestLoadable();
        loader.startLoading(loadable, callback);
        // Waits until the load is actually blocked, so cancelLoading hits a running load rather
        // than a queued one.
        assertTrue(loadable.started.await(5, TimeUnit.SECONDS));

        loader.cancelLoading();
        assertTrue(loadable.finished.await(5, TimeUnit.SECONDS));
        idleUntilCalled(callback);
        // A second sleep and idle after the first callback gives any duplicate callback time to
        // arrive, so the size-1 check below is meaningful.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(loadable.canceled);
        // Both flags must be set: cancelLoading marks the loadable canceled and also interrupts
        // the blocked worker thread.
        assertTrue(loadable.interrupted);
        assertEquals(1, callback.calls.size());
        assertEquals("canceled", callback.calls.get(0));
        assertFalse(loader.isLoading());
        loader.release();
    }

    @Test
    public void releaseStopsTheLoadWithoutACallback() throws Exception {
        Loader loader = new Loader("Test_Loader");
        RecordingCallback callback = new RecordingCallback();
        callback.loader = loader;
        TestLoadable loadable = new TestLoadable();
        loader.startLoading(loadable, callback);
        assertTrue(loadable.started.await(5, TimeUnit.SECONDS));

        loader.release();
        assertTrue(loadable.finished.await(5, TimeUnit.SECONDS));
        // The sleep and idle give a late callback the chance to run, so the empty list shows
        // release suppressed it rather than delaying it.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(loadable.interrupted);
        assertTrue(callback.calls.isEmpty());
        try {
            // After release the loader rejects new work with IllegalStateException.
            loader.startLoading(new TestLoadable(), callback);
            fail();
        } catch (IllegalStateException expected) {
        }
    }
}
