/*
 * The SIM status is checked with a GET on the register-SIM URL for the SIM's serial number. The
 * result is kept in storage, and an analytics event is logged when it differs from the stored
 * status. checkSimStatusSync runs on the caller's thread. changedToForegroundFromDelayed starts a
 * thread that calls it only for a logged-in user, when the wrapper allows a check and the kept
 * status is stale. The user service is set after construction, and until then the foreground check
 * does nothing.
 */
package com.gartabex.mvno.impl;

import com.google.gson.JsonObject;
import com.gartabex.analytics.NPAnalyticsManager;
import com.gartabex.mvno.MvnoService;
import com.gartabex.mvno.MvnoWrapper;
import com.gartabex.network.NetworkService;
import com.gartabex.network.UrlHelper;
import com.gartabex.network.requests.GartabexRequest;
import com.gartabex.network.responses.JsonResponse;
import com.gartabex.network.responses.Response;
import com.gartabex.npi.UIHandler;
import com.gartabex.storage.StorageWrapper;
import com.gartabex.user.UserService;
import com.gartabex.util.TimeTrackingUtil;

import java.util.HashMap;

/**
 * The SIM card's status on the server, kept in storage (as the status's ordinal, with the time and
 * the SIM's serial number). It is asked again when the app comes back to the foreground after the
 * delay, once a day or when another SIM is in the device.
 */
public class MvnoServiceImpl implements MvnoService {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long CHECK_INTERVAL = 24L * 60 * 60 * 1000;

    private final NPAnalyticsManager npAnalyticsManager;
    private final StorageWrapper storage;
    private final UIHandler uiHandler;
    private final NetworkService networkService;
    private final UrlHelper urlHelper;
    private final MvnoWrapper mvnoWrapper;
    /**
     * Set through setUserService rather than the constructor; while it is null, no foreground
     * checks run.
     */
    private UserService userService;

    public MvnoServiceImpl(NPAnalyticsManager npAnalyticsManager, StorageWrapper storage, UIHandler uiHandler,
                           NetworkService networkService, UrlHelper urlHelper, MvnoWrapper mvnoWrapper) {
        this.npAnalyticsManager = npAnalyticsManager;
        this.storage = storage;
        this.uiHandler = uiHandler;
        this.networkService = networkService;
        this.urlHelper = urlHelper;
        this.mvnoWrapper = mvnoWrapper;
    }

    @Override
    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    @Override
    public String getSimSerialNumber() {
        return mvnoWrapper.getSerialNumber();
    }

    @Override
    public SimCodeStatus checkSimStatusSync() {
        // When the wrapper says not to check, serial is null, and the stored status is returned
        // with no request made.
        String serial = mvnoWrapper.shouldCheckSimStatus() ? mvnoWrapper.getSerialNumber() : null;
        if (serial == null || serial.isEmpty()) {
            return storage.getSimStatus();
        }
        Response response = networkService.send(new GartabexRequest(urlHelper.getRegisterSimCardUrl(serial),
                UrlHelper.HTTP_GET, null), new JsonResponse(JsonObject.class));
        JsonObject body = (JsonObject) response.getResponseBody();
        SimCodeStatus status;
        // A 404 counts as an answer: the SIM is unknown to the server, so NOT_REGISTERED is
        // stored.
        if (response.getResponseCode() == 404) {
            status = SimCodeStatus.NOT_REGISTERED;
        } else if (urlHelper.isSuccessful(response) && body != null && body.has("status")) {
            status = parse(body.get("status").getAsString());
        } else {
            // Any other failure, or a success without a "status" field, leaves storage unchanged
            // and returns what it holds.
            return storage.getSimStatus();
        }
        // Read before saving so that a change of status can be detected for the analytics event.
        SimCodeStatus before = storage.getSimStatus();
        storage.saveSimStatus(status.ordinal());
        // The time and serial saved here are what isStatusStale compares against later.
        storage.saveSimStatusTimeStamp(TimeTrackingUtil.getCurrentTime());
        storage.saveSimStatusSerialNumber(serial);
        storage.saveCurrentMvnoStatus(mvnoWrapper.getMvnoStatus());
        if (status != before) {
            HashMap<String, String> attributes = new HashMap<>();
            attributes.put("status", status.name());
            npAnalyticsManager.logEvent("simStatusChanged", attributes);
        }
        return status;
    }

    /**
     * Matches constant names ignoring case, so "activated" gives ACTIVATED; any value that matches
     * no name gives UNKNOWN.
     */
    private static SimCodeStatus parse(String status) {
        for (SimCodeStatus value : SimCodeStatus.values()) {
            if (value.name().equalsIgnoreCase(status)) {
                return value;
            }
        }
        return SimCodeStatus.UNKNOWN;
    }

    /** Whether the kept status is a day old, or of another SIM. */
    private boolean isStatusStale() {
        // A null serial can make the status stale only by age. For example, a status saved 25
        // hours ago gives 90,000,000 ms, which is more than 86,400,000, so it is stale.
        String serial = mvnoWrapper.getSerialNumber();
        return TimeTrackingUtil.getCurrentTime() - storage.getSimStatusTimeStamp() > CHECK_INTERVAL
                || (serial != null && !serial.equals(storage.getSimSatusSerialNumber()));
    }

    @Override
    public void changedToForeground() {
    }

    @Override
    public void changedToBackground() {
    }

    @Override
    public void changedToForegroundFromDelayed() {
        // Tested on the calling thread before any thread is started, so nothing is started for a
        // logged-out user.
        if (userService == null || !userService.isLoggedIn() || !mvnoWrapper.shouldCheckSimStatus()) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // With a fresh status for the same SIM, no request is sent.
                if (isStatusStale()) {
                    checkSimStatusSync();
                }
            }
        }, "MvnoSimStatus").start();
    }

    @Override
    public void changedToBackgroundWithDelay() {
    }
}
