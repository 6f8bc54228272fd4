package com.gartabex.notification;

import com.gartabex.npi.Destroyable;

/**
 * Alarms that remind the user to log in after a fresh install or a logout.
 */
public interface AlarmServiceWrapper extends Destroyable {

    void createFreshInstallAlarmNotification();

    void cancelFreshInstallAlarmNotification();

    void createLogoutAlarmNotification();

    void cancelLogoutAlarmNotification();
}
