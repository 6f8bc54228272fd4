/*
 * The only mutable state is lastKnownLocation, which callers and the executor thread share.
 * getLastKnownLocation fills it lazily from the wrapper, updateLocation refreshes it in the
 * background and then reports the reading on the UI thread, and destroy empties it.
 */
package com.gartabex.location.impl;

import com.gartabex.location.LocationService;
import com.gartabex.location.LocationWrapper;
import com.gartabex.npi.Destroyable;
import com.gartabex.npi.UIHandler;

import java.util.concurrent.ExecutorService;

/**
 * The device's location through the LocationWrapper: the last one read, and a new reading off the
 * UI thread whose outcome the listener hears on the UI thread.
 */
public class LocationServiceImpl implements LocationService, Destroyable {

    private final LocationWrapper locationWrapper;
    private final UIHandler uiHandler;
    private final ExecutorService executor;
    private volatile Object lastKnownLocation;

    public LocationServiceImpl(LocationWrapper locationWrapper, UIHandler uiHandler, ExecutorService executor) {
        this.locationWrapper = locationWrapper;
        this.uiHandler = uiHandler;
        this.executor = executor;
    }

    @Override
    public Object getLastKnownLocation() {
        // Read once into a local, so a concurrent update or destroy can't change the value between
        // the null check and the return.
        Object location = lastKnownLocation;
        if (location == null) {
            location = locationWrapper.getLastKnownLocation();
            // A null from the wrapper is stored as null, so the next call asks the wrapper again.
            lastKnownLocation = location;
        }
        return location;
    }

    @Override
    public void updateLocation(final LocationListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Object location = locationWrapper.getLastKnownLocation();
                // A null reading keeps the earlier cached location, but the listener is still told
                // null.
                if (location != null) {
                    lastKnownLocation = location;
                }
                if (listener != null) {
                    uiHandler.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onLocation(location);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void destroy() {
        // Only the cache is dropped; a later getLastKnownLocation asks the wrapper again.
        lastKnownLocation = null;
    }
}
