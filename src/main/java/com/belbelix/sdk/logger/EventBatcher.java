/*
 * Queues log entries and uploads them in batches on a scheduled executor. Adding an entry
 * schedules one flush after the send interval unless a flush is already pending. The flush clears
 * the pending marker under the batcher's lock, then uploads drained batches until the queue no
 * longer reports itself full. The builder requires an endpoint, batch size and send interval; when
 * derived from an existing batcher, it reuses that batcher's executor, pending flush and queue
 * settings.
 */
package com.belbelix.sdk.logger;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import com.belbelix.sdk.network.http.HttpClient;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

class EventBatcher {

    @NonNull
    private final LogQueue queue;
    @NonNull
    private final LogUploader sender;
    @NonNull
    private final ScheduledExecutorService executor;
    @Nullable
    private ScheduledFuture flushFuture;
    private final long sendInterval;

    @VisibleForTesting
    EventBatcher(@NonNull final LogUploader sender,
                 @NonNull final LogQueue queue,
                 @NonNull final ScheduledExecutorService executor,
                 @Nullable final ScheduledFuture flushFuture,
                 final long sendInterval) {
        this.queue = queue;
        this.sender = sender;
        this.executor = executor;
        this.flushFuture = flushFuture;
        this.sendInterval = sendInterval;
    }

    @NonNull
    BatcherBuilder newBuilder() {
        return new BatcherBuilder(this);
    }

    void addEvent(@NonNull final LogEntry event) {
        synchronized (this) {
            queue.offer(event);
            // Only one flush is pending at a time: a new one is scheduled only when none exists or
            // the previous one has finished, so entries added within the interval are picked up by
            // the same flush.
            if (flushFuture == null || flushFuture.isDone()) {
                flushFuture = executor.schedule(new Flusher(), sendInterval, TimeUnit.MILLISECONDS);
            }
        }
    }

    class Flusher implements Runnable {
        public void run() {
            synchronized (EventBatcher.this) {
                // Clearing the marker before draining, under the same lock as addEvent, means an
                // entry added during the upload schedules a new flush instead of waiting behind a
                // future that is still running.
                flushFuture = null;
            }
            // Uploads at least once, even if the drain is empty, and repeats while the queue still
            // reports itself full after a drain.
            do {
                sender.upload(queue.drain());
            } while (queue.isFull());
        }
    }

    static class BatcherBuilder {

        @Nullable
        private LogQueue.LogQueueBuilder queueBuilder;
        @Nullable
        private ScheduledExecutorService executor;
        @Nullable
        private ScheduledFuture flushFuture;

        @Nullable
        private String endpoint;
        @Nullable
        private Integer batchSize;
        @Nullable
        private Long sendInterval;

        BatcherBuilder() { }

        BatcherBuilder(@NonNull final EventBatcher batcher) {
            this.queueBuilder = batcher.queue.newBuilder();
            this.executor = batcher.executor;
            this.flushFuture = batcher.flushFuture;
        }

        @NonNull
        BatcherBuilder setBatchSize(@Nullable final Integer batchSize) {
            this.batchSize = batchSize;
            return this;
        }

        @NonNull
        BatcherBuilder setSendInterval(@Nullable final Long sendInterval) {
            this.sendInterval = sendInterval;
            return this;
        }

        @NonNull
        BatcherBuilder setEndpoint(@Nullable final String endpoint) {
            this.endpoint = endpoint;
            return this;
        }

        @NonNull
        EventBatcher build() {
            // All three settings must be present. The queue builder and executor fall back to new
            // instances when they were not copied from an existing batcher.
            if (!TextUtils.isEmpty(endpoint) && batchSize != null && sendInterval != null) {
                LogUploader sender = new LogUploader(new HttpClient(), endpoint);
                queueBuilder = ((queueBuilder == null) ? new LogQueue.LogQueueBuilder() : queueBuilder).setBatchSize(batchSize);
                executor = (executor == null) ? Executors.newSingleThreadScheduledExecutor() : executor;
                return new EventBatcher(sender, queueBuilder.build(), executor, flushFuture, sendInterval);
            } else {
                throw new IllegalArgumentException("endpoint, batchSize and sendInterval should be set!");
            }
        }
    }
}
