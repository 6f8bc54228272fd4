/*
 * Keeps a set of started activities to detect moves between foreground and background for
 * EmService, and passes location changes on to it. onActivityStarted and onActivityStopped share
 * the set and the _inBackground flag. The other lifecycle, memory and location-provider callbacks
 * do nothing.
 */
package com.drarino.appkit;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

/**
 * Tells the service when the app goes to the background (its last started activity stops) and
 * comes back (an activity starts again), and hands on location updates. The app is in the
 * foreground when this is registered, possibly with an activity started before it.
 */
class EmDeviceEventsHandler implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2, LocationListener {
    private final EmService _service;
    /**
     * Because this is a set, a duplicate start of the same activity counts once, and a single stop
     * removes it.
     */
    private final Set<Activity> _startedActivities = new HashSet<>();
    private boolean _inBackground;

    EmDeviceEventsHandler(EmService service) {
        _service = service;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        _startedActivities.add(activity);
        // Only the first start after the app went to the background sends a notice; starts while
        // the app is already in the foreground only add to the set.
        if (_inBackground) {
            _inBackground = false;
            _service.applicationCameToForeground();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        _startedActivities.remove(activity);
        // The flag limits the notice to one per transition. With A and B started, stopping A
        // leaves B and sends nothing; stopping B then empties the set and reports background once.
        // Removing an activity that was never added changes nothing.
        if (_startedActivities.isEmpty() && !_inBackground) {
            _inBackground = true;
            _service.applicationWentToBackground();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        _service.onLocationChanged(location);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onTrimMemory(int level) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
