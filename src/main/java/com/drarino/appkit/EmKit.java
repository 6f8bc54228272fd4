/*
 * Holds one process-wide kit instance with the consumer, device, identity and service, plus a
 * static environment that starts as Production. startService lazily builds the device, identity
 * and service from the Activity, records the screen DPI, then calls unpauseService to start
 * syncing. pauseService and unpauseService flip _isActive and stop or start the service's sync.
 * setKitEnvironment stops sync, swaps the environment and restarts it. Events reach the service
 * through logEvent only once startService has created it.
 */
package com.drarino.appkit;

import android.app.Activity;

import com.drarino.appkit.enums.EmContentType;
import com.drarino.appkit.enums.EmExperienceType;
import com.drarino.appkit.enums.EmKitEnvironment;
import com.drarino.appkit.exception.EmServiceNotStartedException;

import java.util.List;

@SuppressWarnings({"WeakerAccess", "unused"})
public class EmKit {
    private static EmKitEnvironment _kitEnvironment;
    // Created on the first getInstance call and reused for the rest of the process.
    private static EmKit _kitInstance;

    static {
        _kitEnvironment = EmKitEnvironment.Production;
    }

    private EmConsumer _consumer;
    private EmDevice _device;
    private Integer _deviceDPI;
    private EmIdentity _identity;
    // True only between unpauseService and the next pause or environment switch; the guards on it
    // keep sync from being started or stopped twice.
    private boolean _isActive = false;
    private String _kitID = EmGuid.generateGuid();
    private EmService _service;

    private EmKit() { }

    public static String getAppKitVersion() {
        return "kit-2.3.5";
    }

    public static EmKit getInstance() {
        if (_kitInstance == null) {
            _kitInstance = new EmKit();
        }

        return _kitInstance;
    }

    public static EmKitEnvironment getKitEnvironment() {
        return _kitEnvironment;
    }

    public static void setKitEnvironment(EmKitEnvironment environment) {
        // Setting the current environment again returns here, so a running sync is not restarted.
        if (_kitEnvironment == environment) { return; }
        // Delayed events are pushed under the old environment before it changes. _isActive is
        // cleared so that unpauseService below passes its guard and restarts sync.
        if ((getInstance()._service != null)) {
            getInstance()._service.stopSyncServiceAndPushDelayedEvents();
            getInstance()._isActive = false;
        }
        _kitEnvironment = environment;
        // unpauseService returns at once while no identity exists, so a switch made before
        // startService only records the environment.
        getInstance().unpauseService();
    }

    public EmExperience createExperience(EmExperienceType experienceType) {
        if (_service == null) {
            throw new EmServiceNotStartedException();
        }

        return new EmExperience(experienceType, _service);
    }

    List<EmInputTrigger> getAvailableTriggers() {
        // Precondition: startService must have run, since _service is read without a null check.
        return _service.getAvailableTriggers();
    }

    public EmConsumer getConsumer() {
        return _consumer;
    }

    public void setConsumer(EmConsumer consumer) {
        this._consumer = consumer;
    }

    public EmDevice getDevice() {
        return _device;
    }

    public void setDevice(EmDevice device) {
        this._device = device;
    }

    Integer getDeviceDpi() {
        return _deviceDPI;
    }

    public EmIdentity getIdentity() {
        return _identity;
    }

    String getKitID() {
        return _kitID;
    }

    EmService getService() {
        return _service;
    }

    public void logEvent(EmEvent event) {
        // Events logged before startService are dropped silently.
        if (_service == null) { return; }

        _service.processEvent(event);
    }

    public void pauseService() {
        // No-op if startService never ran or sync is already paused.
        if ((_identity == null) || (!_isActive)) { return; }

        _isActive = false;
        _service.stopSyncService();
    }

    public void startService(String appID, Activity activity) {
        startService(appID, null, null, (EmContentType[]) null, activity);
    }

    public void startService(String appID, String appDeviceIdentifier, Activity activity) {
        startService(appID, appDeviceIdentifier, null, (EmContentType[]) null, activity);
    }

    public void startService(String appID, String appDeviceIdentifier, String adIdentifier, EmContentType contentType, Activity activity) {
        // A null type becomes a null array, not an array holding null.
        EmContentType[] parameterTypes = (contentType != null) ? new EmContentType[]{ contentType }: null;
        startService(appID, appDeviceIdentifier, adIdentifier, parameterTypes, activity);
    }

    public void startService(String appID, String appDeviceIdentifier, String adIdentifier, EmContentType[] contentTypes, Activity activity) {
        // The device is built once and kept across later startService calls.
        if (_device == null) {
            _device = new EmDevice(activity);
        }

        // A different app ID replaces the whole identity. The same app ID only updates the device
        // identifier, so a new adIdentifier is ignored in that case.
        if ((_identity == null) || (!_identity.getAppId().equals(appID))) {
            _identity = new EmIdentity(appID, appDeviceIdentifier, adIdentifier, activity);
        } else {
            _identity.setAppDeviceID(appDeviceIdentifier);
        }

        try {
            _deviceDPI = activity.getResources().getDisplayMetrics().densityDpi;
        } catch (Exception exception) {
            // Ignore the exception and leave the dpi at null
        }

        // The service is created once; contentTypes and activity from later calls do not reach it.
        if (_service == null) {
            _service = new EmService(activity, contentTypes);
        }

        unpauseService();
    }

    public void textChanged(String newText) {
        logEvent(new EmTextChangeEvent(newText));
    }

    public void unpauseService() {
        // Requires startService to have set an identity, and skips if sync is already running.
        if ((_identity == null) || (_isActive)) { return; }

        _isActive = true;
        _service.startSyncService();
    }
}
