/*
 * Holds one placement's ad items, a timestamp, an integer state and the listeners waiting on a
 * load. setItems and updateItems store results, updateItems also recording the current time, and
 * getItems returns them as a shallow copy. deliverSuccess and deliverError post one callback to
 * each queued listener through a Handler and then empty the queue, so listeners must be added
 * again before the next delivery.
 */
package com.appnext.core;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Iterator;

public class AdController {
    private ArrayList<?> items;
    private ArrayList<AdLoader.LoadListener> listeners;
    private String placementID;
    private int state = 0;
    /**
     * Zero until setTimestamp is called or items are stored with updateTimestamp true; setItems(x,
     * false) keeps the previous value.
     */
    private Long timestamp = Long.valueOf(0);

    public AdController() {
        this.items = null;
        this.listeners = new ArrayList();
    }

    /**
     * Copies the other controller's pending listeners without clearing its list; duplicates are
     * kept, so a listener in both lists is called twice.
     */
    public void addAllListeners(AdController other) {
        if ((other != null) && (other.listeners != null)) {
            this.listeners.addAll(other.listeners);
        }
    }

    public void addListener(AdLoader.LoadListener listener) {
        if (listener != null) {
            this.listeners.add(listener);
        }
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public void setItems(ArrayList<?> items, boolean updateTimestamp) {
        this.items = items;
        if (updateTimestamp) {
            setTimestamp(Long.valueOf(System.currentTimeMillis()));
        }
    }

    /** Posts the error to every registered listener, then clears them. */
    public void deliverError(final String message) {
        synchronized (this) {
            // new Handler() binds to the calling thread's Looper, so that thread needs one;
            // listeners are read when the Runnable runs, so ones added after posting are also
            // notified.
            new Handler().post(new Runnable() {
                public void run() {
                    // A snapshot lets a callback add or remove listeners without disturbing the
                    // loop; the clear() afterwards also drops listeners added during callbacks.
                    ArrayList copy = new ArrayList();
                    copy.addAll(AdController.this.listeners);
                    Iterator iterator = copy.iterator();
                    while (iterator.hasNext()) {
                        ((AdLoader.LoadListener) iterator.next()).error(message);
                    }
                    AdController.this.listeners.clear();
                }
            });
        }
    }

    public void removeListener(AdLoader.LoadListener listener) {
        if (listener != null) {
            this.listeners.remove(listener);
        }
    }

    public void updateItems(ArrayList<?> items) {
        setItems(items, true);
    }

    public Long getTimestamp() {
        return this.timestamp;
    }

    /** Returns a copy of the items, or null if none are set. */
    public ArrayList<?> getItems() {
        ArrayList result = null;
        if (this.items != null) {
            result = new ArrayList();
            // The list is new, but its elements are shared with the stored list.
            Iterator iterator = this.items.iterator();
            while (iterator.hasNext()) {
                result.add(iterator.next());
            }
        }
        return result;
    }

    /** Posts the loaded items to every registered listener, then clears them. */
    public void deliverSuccess(final ArrayList<?> loadedItems) {
        synchronized (this) {
            new Handler().post(new Runnable() {
                public void run() {
                    ArrayList copy = new ArrayList();
                    copy.addAll(AdController.this.listeners);
                    Iterator iterator = copy.iterator();
                    while (iterator.hasNext()) {
                        ((AdLoader.LoadListener) iterator.next()).onLoaded(loadedItems);
                    }
                    AdController.this.listeners.clear();
                }
            });
        }
    }

    public String getPlacementID() {
        return this.placementID;
    }

    public int getState() {
        return this.state;
    }

    public void setPlacementID(String placementID) {
        this.placementID = placementID;
    }

    public void setState(int state) {
        this.state = state;
    }
}
