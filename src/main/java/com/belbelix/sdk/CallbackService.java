/*
 * Background service that sends queued Request objects on one HandlerThread and stops itself once
 * none are pending. Each onStartCommand records its startId in pendingIds and posts a message
 * carrying the Request from the intent. RequestHandler executes the request and, on IOException,
 * reposts it with a doubling delay until that delay would pass one hour. The lock guards
 * pendingIds and lastStartId, which the main thread and the handler thread share. A startId leaves
 * the set only when its message ends without being rescheduled.
 */
package com.belbelix.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.mediation.InvalidConfigurationException;
import com.belbelix.sdk.network.Request;
import com.belbelix.sdk.network.ServerException;
import com.belbelix.sdk.network.http.HttpClient;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * This service manages sending callbacks to the server.
 * <p/>
 * It will retry in case of network exception
 * using an exponential back-off strategy.
 */
public class CallbackService extends Service {

    /**
     * Guards pendingIds and lastStartId, which are written from the service's main thread and read
     * and changed from the handler thread.
     */
    @NonNull
    private final Object lock;

    /**
     * Holds the startIds whose requests are not finished yet. It is null before onCreate and after
     * onDestroy.
     */
    @Nullable
    private volatile Set<Integer> pendingIds;

    /**
     * The most recent startId. It is passed to stopSelf(int), so the service stops only if no
     * newer start has arrived in the meantime.
     */
    private volatile int lastStartId;

    @Nullable
    private volatile RequestHandler handler;

    @Nullable
    @VisibleForTesting
    volatile Looper looper;

    public CallbackService() {
        lock = new Object();
    }

    @NonNull
    public static Intent buildIntent(@NonNull Context context, @NonNull Parcelable request) {
        return new Intent(context, CallbackService.class)
                .setAction("com.belbelix.sdk.action.CALLBACKS")
                .putExtra("com.belbelix.sdk.extra.REQUEST", request);
    }

    public static boolean checkIfServiceAvailable(@NonNull Context context)
            throws InvalidConfigurationException {

        final Intent intent = new Intent(context, CallbackService.class);
        // resolveService returns null when no matching service is declared, and a declared but
        // disabled service also fails the check below.
        final ResolveInfo resolveInfo = context.getPackageManager().resolveService(intent, 0);

        if (resolveInfo == null ||
                resolveInfo.serviceInfo == null ||
                resolveInfo.serviceInfo.enabled == false) {

            throw new InvalidConfigurationException("You must add CallbackService in your manifest.");
        }

        return true;
    }

    @Nullable
    @Override
    public final IBinder onBind(@Nullable Intent intent) {
        // Not binding
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The set is created in onCreate, which runs before any onStartCommand, so start ids can
        // be recorded from the first command.
        pendingIds = new HashSet<>();

        final HandlerThread handlerThread = new HandlerThread("Belbelix_CallbackService");
        handlerThread.start();

        final Looper looper = handlerThread.getLooper();
        // getLooper can return null if the thread is not alive. The handler then stays null and
        // start commands send nothing.
        if (looper != null) {
            handler = new RequestHandler(looper, new HttpClient());
            this.looper = looper;
        }
    }

    @Override
    public void onDestroy() {
        if (looper != null) {
            // Quitting the looper discards pending messages, including delayed retries.
            looper.quit();
        }

        synchronized (lock) {
            // A null set makes any later removePending call return early.
            pendingIds = null;
            lastStartId = 0;
        }
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        // The id is recorded before the message is posted, so removePending cannot find the set
        // empty and stop the service too early.
        synchronized (lock) {
            if (pendingIds != null) {
                pendingIds.add(startId);
            }
            lastStartId = startId;
        }

        if (handler != null) {
            final Message message = handler.obtainMessage();
            message.arg1 = startId;
            // A null intent or a different action still posts a message with a null obj, so its id
            // is removed and the service can still stop.
            if (intent != null && "com.belbelix.sdk.action.CALLBACKS".equals(intent.getAction())) {
                message.obj = intent.getParcelableExtra("com.belbelix.sdk.extra.REQUEST");

            } else {
                message.obj = null;
            }
            handler.sendMessage(message);
        }

        // START_NOT_STICKY means the service is not recreated with a null intent if the process is
        // killed.
        return START_NOT_STICKY;
    }

    @Override
    public boolean stopService(Intent name) {
        if (name != null && "com.belbelix.sdk.action.REMOVE_MESSAGES".equals(name.getAction())) {
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
        }
        return super.stopService(name);
    }

    private static final class Backoff {

        /**
         * For example, retryCount 0 gives 1000 ms, 3 gives 8000 ms and 12 gives 4096000 ms.
         */
        private static long computeDelay(int retryCount) {
            // e.g delays: 1,2,4,8,... seconds
            return (long) (1000.0 * Math.pow(2.0, (double) retryCount));
        }

        /**
         * With computeDelay, retry counts up to 11 (2048000 ms) pass and 12 fails, so one request
         * is sent at most 13 times.
         */
        private static boolean isWithinLimit(long delay) {
            // Stop retrying if delay exceeds 1 hour
            return delay <= 3600000L; // 1000 * 60 * 60
        }
    }

    private final class RequestHandler extends Handler {

        @NonNull
        private final HttpClient httpClient;

        private RequestHandler(@NonNull Looper looper, @NonNull HttpClient httpClient) {
            super(looper);
            this.httpClient = httpClient;
        }

        private void removePending(int startId) {
            synchronized (lock) {
                if (pendingIds == null) {
                    return;
                }

                pendingIds.remove(startId);

                // Stops with lastStartId only when the last pending id has been removed.
                if (pendingIds.isEmpty()) {
                    stopSelf(lastStartId);
                }
            }
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            boolean rescheduled = false;
            Request request = null;

            try {
                request = (Request) msg.obj;

                if (request != null) {

                    // numFailures is zero on the first send and counts the retries that follow.
                    if (request.numFailures > 0) {
                        Logger.debug(request.numFailures + " attempt to resend request");
                    }

                    request.execute(CallbackService.this, httpClient);
                }

            } catch (ServerException e) {
                // A ServerException is logged and not retried, and finally removes its id.
                Logger.error(e.getMessage());

            } catch (IOException e) {
                // Network exception: retry with back-off
                Logger.error("Failed to send network request", e);

                final long delay = Backoff.computeDelay(request.numFailures);
                Logger.debug("Next attempt will be in " + delay / 1000L + " seconds");

                if (Backoff.isWithinLimit(delay)) {
                    // The count rises before reposting, so the next failure waits twice as long.
                    // Copying arg1 keeps the same startId pending.
                    request.numFailures++;

                    final Message message = obtainMessage();
                    message.arg1 = msg.arg1;
                    message.obj = request;

                    sendMessageDelayed(message, delay);
                    rescheduled = true;
                }
            } finally {

                // Any ending other than a reschedule removes the id: success, a server error,
                // exhausted retries, or an uncaught exception.
                if (!rescheduled) {
                    removePending(msg.arg1);
                }
            }
        }
    }
}
