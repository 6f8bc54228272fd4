/*
 * Publishes named events with Bundle extras to subscribers registered for those names, within one
 * process. Every publish, subscribe, unsubscribe and dispatch runs as a task on the executor and
 * also locks subscribersByAction, so the pending queue and both maps are changed by one task at a
 * time. Subscriptions are indexed by action and by subscriber, so unsubscribe need not scan every
 * action. With the default single-thread executor tasks run in submission order, so a subscribe
 * issued before a publish from the same thread takes effect before that event is dispatched.
 */
package com.belbelix.sdk.vast;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;

/**
 * Lightweight publish / subscribe between instances in the same JVM.
 * <p>
 * Features:
 * Supports arguments by action
 * Runs on a thread
 */
public class EventManager {

    /**
     * The holder class creates the shared instance the first time this is called.
     */
    public static EventManager getInstance() {

        return InstanceHolder.INSTANCE;
    }

    @VisibleForTesting
    static class PendingEvent {

        @Nullable
        final String action;
        @Nullable
        final Bundle extras;

        PendingEvent(final @Nullable String action, final @Nullable Bundle extras) {
            this.action = action;
            this.extras = extras;
        }
    }

    /**
     * Pairs one pending event with the subscriber set registered for its action when dispatch
     * runs; the set is the one held in subscribersByAction.
     */
    @VisibleForTesting
    static class EventBatch {

        @NonNull
        final PendingEvent event;
        @NonNull
        final Set<EventSubscriber> subscribers;

        EventBatch(final @NonNull PendingEvent event,
                   final @NonNull Set<EventSubscriber> subscribers) {
            this.event = event;
            this.subscribers = subscribers;
        }
    }

    private static class InstanceHolder {

        private static final EventManager INSTANCE = new EventManager();
    }

    @NonNull
    @VisibleForTesting
    final Queue<PendingEvent> pendingEvents = new LinkedBlockingQueue<>();

    /**
     * Adds value to the set stored under key, creating an empty HashSet on first use; adding the
     * same value twice leaves one entry.
     */
    @VisibleForTesting
    static <K, V> void addToSetMap(@Nullable final K key,
                                   @NonNull final V value,
                                   final Map<K, Set<V>> map) {
        Set<V> set = map.get(key);
        if (set == null) {
            set = new HashSet<>();
            map.put(key, set);
        }
        set.add(value);
    }

    /**
     * Maps each action to its subscribers; its monitor is also the lock every queued task takes.
     */
    private final @NonNull Map<String, Set<EventSubscriber>> subscribersByAction;
    /**
     * Reverse index of subscribersByAction, read only by unsubscribe to find which action sets to
     * clean.
     */
    private final @NonNull Map<EventSubscriber, Set<String>> actionsBySubscriber;
    private final @NonNull ExecutorService executor;

    private EventManager() {
        this(Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(final @NonNull Runnable r) {
                return new Thread(r);
            }
        }));
    }

    @VisibleForTesting
    EventManager(final @NonNull ExecutorService executor) {
        this.subscribersByAction = new HashMap<>();
        this.actionsBySubscriber = new HashMap<>();
        this.executor = executor;
    }

    /**
     * Runs as its own task after the one that queued it. Under the lock it turns every pending
     * event into a batch for the subscribers of its action and clears the queue before delivering;
     * events whose action has no subscribers are dropped, not kept for later. onReceive runs on
     * the executor thread with the lock held, so a subscriber calling publish, subscribe or
     * unsubscribe only queues more tasks and does not change the maps during delivery.
     */
    @VisibleForTesting
    void dispatchPending(final @NonNull Context context) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (subscribersByAction) {
                    int eventCount = pendingEvents.size();
                    if (eventCount <= 0) {
                        return;
                    }
                    final List<EventBatch> messages = new ArrayList<>(eventCount);
                    for (final PendingEvent event : pendingEvents) {
                        final Set<EventSubscriber> subscribers = subscribersByAction.get(event.action);
                        if (subscribers != null) {
                            messages.add(new EventBatch(event, subscribers));
                        }
                    }
                    pendingEvents.clear();
                    for (final EventBatch batch : messages) {
                        for (final EventSubscriber subscriber : batch.subscribers) {
                            subscriber.onReceive(context, batch.event.action, batch.event.extras);
                        }
                    }
                }
            }
        });
    }

    public void publish(final @NonNull Context context,
                        final @NonNull String action,
                        final @Nullable Bundle extras) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (subscribersByAction) {
                    // The event is only queued here and delivered by a later task, so delivery is
                    // asynchronous even for the publishing thread.
                    pendingEvents.add(new PendingEvent(action, extras));
                    dispatchPending(context);
                }
            }
        });
    }

    public void subscribe(final @NonNull EventSubscriber subscriber,
                          final @Nullable List<String> actions) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (subscribersByAction) {
                    // With no actions the subscriber is filed under the literal key "null", so it
                    // receives only events published with the action string "null".
                    if (actions == null || actions.isEmpty()) {
                        addToSetMap("null", subscriber, subscribersByAction);
                        addToSetMap(subscriber, "null", actionsBySubscriber);
                    } else {
                        for (final String action : actions) {
                            addToSetMap(action, subscriber, subscribersByAction);
                            addToSetMap(subscriber, action, actionsBySubscriber);
                        }
                    }
                }
            }
        });
    }

    public void unsubscribe(final @Nullable EventSubscriber subscriber) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (subscribersByAction) {
                    // Removing the reverse entry yields the actions to clean; an action left with
                    // no subscribers is removed so dispatch skips it. An unknown or null
                    // subscriber changes nothing.
                    final Set<String> actions = actionsBySubscriber.remove(subscriber);
                    if (actions != null) {
                        for (final String action : actions) {
                            final Set<EventSubscriber> subscribers = subscribersByAction.get(action);
                            if (subscribers != null) {
                                subscribers.remove(subscriber);
                                if (subscribers.size() <= 0) {
                                    subscribersByAction.remove(action);
                                }
                            }
                        }
                    }
                }
            }
        });
    }

}
