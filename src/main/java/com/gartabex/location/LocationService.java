package com.gartabex.location;

/**
 * The device's location (implemented by LocationServiceImpl).
 */
public interface LocationService {

    /**
     * Told on the UI thread.
     */
    interface LocationListener {
        void onLocation(Object location);
    }

    /**
     * The newest location known (an android.location.Location), or null.
     */
    Object getLastKnownLocation();

    /**
     * Reads the location again and tells the listener.
     */
    void updateLocation(LocationListener listener);
}
