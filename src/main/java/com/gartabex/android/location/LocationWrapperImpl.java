package com.gartabex.android.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.gartabex.location.LocationWrapper;
import com.gartabex.storage.StorageWrapper;
import com.gartabex.util.Logger;

/**
 * The location from LocationManager: the newest last known fix of its providers (those the app
 * may read), as an android.location.Location, which is what the ads take. Each fix found is saved
 * in storage, which answers when no provider holds one.
 */
public class LocationWrapperImpl implements LocationWrapper {

    private static final String TAG = "LocationWrapperImpl";

    private final Context context;
    private final StorageWrapper storage;

    public LocationWrapperImpl(Context context, StorageWrapper storage) {
        this.context = context;
        this.storage = storage;
    }

    @Override
    public Object getLastKnownLocation() {
        Location newest = null;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            for (String provider : locationManager.getProviders(true)) {
                try {
                    Location location = locationManager.getLastKnownLocation(provider);
                    if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                        newest = location;
                    }
                } catch (SecurityException e) {
                    Logger.error(TAG, "no permission for " + provider);
                }
            }
        }
        if (newest != null) {
            storage.saveLastKnownLocation(newest);
            return newest;
        }
        return storage.getLastKnownLocation();
    }

    @Override
    public void destroy() {
    }
}
