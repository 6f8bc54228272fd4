/*
 * Bounded buffer of LogEntry records handed out in batches of batchSize, with offer and drain
 * synchronized on the LogQueue. A LogQueueBuilder either creates a fresh queue or, through
 * newBuilder, reuses the current one, moving its entries into a new queue when the batch size
 * changes.
 */
package com.belbelix.sdk.logger;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

class LogQueue {

    @NonNull
    @VisibleForTesting
    final BlockingQueue<LogEntry> entries;

    private final int batchSize;

    @VisibleForTesting
    LogQueue(@NonNull BlockingQueue<LogEntry> entries, int batchSize) {
        this.entries = entries;
        this.batchSize = batchSize;
    }

    @NonNull
    List<LogEntry> drain() {
        final List<LogEntry> list;
        synchronized (this) {
            list = new LinkedList<>();
            // drainTo takes at most batchSize entries, so any surplus waits for the next drain.
            entries.drainTo(list, batchSize);
        }
        return list;
    }

    boolean offer(@NonNull LogEntry entry) {
        synchronized (this) {
            // offer does not block: when the queue is at capacity it returns false and the entry
            // is dropped.
            return entries.offer(entry);
        }
    }

    boolean isFull() {
        // True once a whole batch is waiting, which is well before the queue reaches its capacity.
        return entries.size() >= batchSize;
    }

    @NonNull
    LogQueueBuilder newBuilder() {
        return new LogQueueBuilder(this);
    }

    static class LogQueueBuilder {

        @Nullable
        private Integer batchSizeOption;

        @Nullable
        private Integer capacity;

        private int originalBatchSize;

        @Nullable
        private BlockingQueue<LogEntry> queue;

        LogQueueBuilder() {

        }

        LogQueueBuilder(@NonNull LogQueue logQueue) {
            originalBatchSize = logQueue.batchSize;
            queue = logQueue.entries;
        }

        private BlockingQueue<LogEntry> resolveQueue(int newCapacity, int newBatchSize) {
            // A builder made without an existing queue always starts with a new, empty one.
            if (queue == null) return new LinkedBlockingQueue<>(newCapacity);
            // Example: changing batch size from 5 to 20 with capacity 10 makes a 200-slot queue
            // and moves up to 200 old entries into it. An unchanged batch size keeps the same
            // queue object and its old bound.
            if (originalBatchSize != newBatchSize) {
                final BlockingQueue<LogEntry> newQueue = new LinkedBlockingQueue<>(newCapacity);
                queue.drainTo(newQueue, newCapacity);
                return newQueue;
            }
            return queue;
        }

        @NonNull
        LogQueueBuilder setBatchSize(@NonNull Integer batchSize) {
            this.batchSizeOption = batchSize;
            return this;
        }

        @NonNull
        LogQueue build() {
            if (batchSizeOption == null) {
                throw new IllegalArgumentException("batchSize should be set!");
            }

            if (capacity == null) {
                // Capacity is counted in batches: a batch size of 50 with the default 10 gives
                // room for 500 entries.
                capacity = 10;
            }

            return new LogQueue(resolveQueue(capacity * batchSizeOption, batchSizeOption), batchSizeOption);
        }
    }
}
