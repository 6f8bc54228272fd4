/*
 * Tests LocationServiceImpl on a Robolectric application that has both location permissions and a
 * shadowed LocationManager. Each test builds its service with service(). That wires a
 * LocationWrapperImpl to three things: a proxy storage backed by the saved field, a UI handler
 * that runs tasks inline, and a single-thread executor. The first test checks that, between a GPS
 * fix and a network fix, the one with the later time reaches the listener, is saved and is
 * returned afterwards. The second checks that with no fix from the manager the answer comes from
 * what storage holds.
 */
package com.gartabex.location.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.gartabex.android.location.LocationWrapperImpl;
import com.gartabex.location.LocationService;
import com.gartabex.npi.UIHandler;
import com.gartabex.storage.StorageWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceImplTest {

    private LocationManager locationManager;
    /** What the storage holds under the last known location. */
    private Object saved;
    /**
     * Set to whatever the listener passed to updateLocation delivers. It stays null until the
     * first callback, which is what the first test polls for.
     */
    private Object heard;

    @Before
    public void setUp() {
        Application application = RuntimeEnvironment.getApplication();
        // Grants the permissions to the test application in setUp, so they are in place before any
        // test builds a service.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
    }

    private LocationService service() {
        // Dynamic proxy for StorageWrapper in which only the two last-known-location members act.
        // Every other member returns null.
        StorageWrapper storage = (StorageWrapper) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{StorageWrapper.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("saveLastKnownLocation")) {
                            saved = args[0];
                        }
                        // Returns saved for getLastKnownLocation, so the proxy reads back whatever
                        // saveLastKnownLocation stored or whatever a test assigned to saved
                        // directly.
                        return method.getName().equals("getLastKnownLocation") ? saved : null;
                    }
                });
        // Runs each posted runnable at once on the posting thread, so no looper has to be advanced
        // before a callback is seen.
        UIHandler uiHandler = new UIHandler() {
            @Override
            public void runOnUiThread(Runnable runnable) {
                runnable.run();
            }
        };
        return new LocationServiceImpl(new LocationWrapperImpl(RuntimeEnvironment.getApplication(), storage),
                uiHandler, Executors.newSingleThreadExecutor());
    }

    /**
     * Sets only provider, coordinates and time. The times let a test order two fixes, here the
     * network fix at 1000 before the GPS fix at 2000.
     */
    private static Location fix(String provider, double latitude, double longitude, long time) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time);
        return location;
    }

    @Test
    public void theNewestFixOfTheProvidersIsGivenAndKept() throws InterruptedException {
        Location gps = fix(LocationManager.GPS_PROVIDER, 48.85, 2.35, 2000L);
        // The GPS fix at time 2000 is newer than the network fix at 1000, so the fix expected at
        // the listener is the one with latitude 48.85.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
                fix(LocationManager.NETWORK_PROVIDER, 40.71, -74.0, 1000L));
        LocationService service = service();

        service.updateLocation(new LocationService.LocationListener() {
            @Override
            public void onLocation(Object location) {
                heard = location;
            }
        });
        // Delivery happens off the test thread, so the test polls every 10 ms for up to 5 seconds
        // before asserting.
        long deadline = System.currentTimeMillis() + 5000;
        while (heard == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertEquals(48.85, ((Location) heard).getLatitude(), 0.0);
        // assertSame requires the very object delivered to be the one handed to storage and later
        // returned by the service.
        assertSame(heard, saved);
        assertSame(heard, service.getLastKnownLocation());
    }

    @Test
    public void withoutAFixTheKeptOneAnswers() {
        // Only GPS is enabled and no fix is set, while saved is still null, so the lookup has
        // nothing to return.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertNull(service().getLastKnownLocation());

        // Filling saved directly, with still no fix from the manager, shows the lookup answering
        // from storage: longitude 2.5.
        saved = fix("kept", 1.5, 2.5, 3000L);
        assertEquals(2.5, ((Location) service().getLastKnownLocation()).getLongitude(), 0.0);
    }
}
