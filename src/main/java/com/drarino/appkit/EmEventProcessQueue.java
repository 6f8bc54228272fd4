/*
 * Holds events between upload attempts in synchronized lists: one delayed list per stream type,
 * plus capped histories of events that succeeded or failed. queueDelayedEvent routes an event by
 * its stream type and skips any event already recorded as successful. getAndClearedDelayedEvents
 * hands a stream's backlog to the sender while emptying it. Duplicates are judged with equals, so
 * appear and receive events, which override it, collapse matching entries.
 */
package com.drarino.appkit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EmEventProcessQueue {
    /**
     * Caps only the successful and failed lists; the delayed lists are not trimmed.
     */
    private static final int MAX_ATTEMPTED_SIZE = 100;
    private List<EmEvent> _delayedDevAppEvents;
    private List<EmEvent> _delayedKLogEvents;
    private List<EmEvent> _failedEvents;
    private List<EmEvent> _successfulEvents;

    public EmEventProcessQueue() {
        this._delayedDevAppEvents = Collections.synchronizedList(new ArrayList());
        this._delayedKLogEvents = Collections.synchronizedList(new ArrayList());
        this._successfulEvents = Collections.synchronizedList(new ArrayList());
        this._failedEvents = Collections.synchronizedList(new ArrayList());
    }

    private void addEventsToListAndLimitSize(List<EmEvent> targetList, List<EmEvent> sources) {
        if (sources != null && !sources.isEmpty()) {
            // The lock is held across the loop so no other thread changes the list between
            // contains and add; duplicates within sources are also added once.
            synchronized (targetList) {
                for (EmEvent attemptedEvent : sources) {
                    if (!targetList.contains(attemptedEvent)) {
                        targetList.add(attemptedEvent);
                    }
                }
                limitSize(targetList);
            }
        }
    }

    /**
     * Copies and clears under one lock, so an event queued at the same time lands either in the
     * returned copy or in the emptied list.
     */
    private List<EmEvent> getAndClearEvents(List<EmEvent> fromList) {
        List<EmEvent> newEvents = new ArrayList();
        synchronized (fromList) {
            for (EmEvent event : fromList) {
                newEvents.add(event);
            }
            fromList.clear();
        }
        return newEvents;
    }

    /**
     * Drops the oldest entries from the front: with 103 events, the first 3 are removed.
     */
    private void limitSize(List<EmEvent> fromList) {
        while (fromList.size() > MAX_ATTEMPTED_SIZE) {
            fromList.remove(0);
        }
    }

    private void queueEvent(EmEvent event, List<EmEvent> toList) {
        synchronized (this._successfulEvents) {
            if (this._successfulEvents.contains(event)) {
                return;
            }
        }
        synchronized (toList) {
            if (!toList.contains(event)) {
                toList.add(event);
            }
        }
    }

    void addFailedEvents(List<EmEvent> failed) {
        addEventsToListAndLimitSize(this._failedEvents, failed);
    }

    void addSuccessfulEvents(List<EmEvent> success) {
        addEventsToListAndLimitSize(this._successfulEvents, success);
    }

    List<EmEvent> getAndClearedDelayedEvents(EmStream.EmStreamType streamType) {
        if (streamType == EmStream.EmStreamType.DEV_APP) {
            return getAndClearEvents(this._delayedDevAppEvents);
        }
        if (streamType == EmStream.EmStreamType.K_LOG) {
            return getAndClearEvents(this._delayedKLogEvents);
        }
        // Stream types other than DEV_APP and K_LOG have no delayed list, so an empty list is
        // returned; queueDelayedEvent likewise ignores their events.
        return new ArrayList();
    }

    void queueDelayedEvent(EmEvent event) {
        if (event.getStreamType() == EmStream.EmStreamType.DEV_APP) {
            queueEvent(event, this._delayedDevAppEvents);
        } else if (event.getStreamType() == EmStream.EmStreamType.K_LOG) {
            queueEvent(event, this._delayedKLogEvents);
        }
    }
}
