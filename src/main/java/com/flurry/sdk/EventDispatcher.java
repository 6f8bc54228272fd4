/*
 * Orders reports in a priority queue guarded by its own lock and sends them on the main thread.
 * dispatch stamps each message with a running counter, enqueues it and posts a drain, which polls
 * until the queue is empty and sends each request.
 */
package com.flurry.sdk;

import java.util.PriorityQueue;

/**
 * Queues reports and sends them on the main thread, highest priority first, in dispatch order
 * within one priority.
 */
public final class EventDispatcher {
    private static EventDispatcher instance;
    private final PriorityQueue<ReportMessage> queue =
            new PriorityQueue<>(11, (a, b) -> a.priority != b.priority
                    ? Integer.compare(b.priority, a.priority) : Long.compare(a.order, b.order));
    private long dispatched;

    private EventDispatcher() {
    }

    public static synchronized EventDispatcher getInstance() {
        if (instance == null) {
            instance = new EventDispatcher();
        }
        return instance;
    }

    public void dispatch(ReportMessage message) {
        synchronized (queue) {
            message.order = dispatched++;
            queue.add(message);
        }
        // Each dispatch posts its own drain; a drain that finds the queue already emptied returns
        // at once.
        TaskRunner.getInstance().handler.post(this::drain);
    }

    private void drain() {
        while (true) {
            ReportMessage message;
            synchronized (queue) {
                message = queue.poll();
            }
            if (message == null) {
                return;
            }
            message.request.send();
        }
    }
}
