package com.gartabex.mvno;

import com.gartabex.npi.GartaBexAPI;
import com.gartabex.user.UserService;

/**
 * The MVNO account and the status of its SIM card.
 */
public interface MvnoService extends GartaBexAPI.StateChangeListener {

    /**
     * StorageWrapper saves a status as its ordinal, so constants are only ever added at the end.
     */
    enum SimCodeStatus {
        UNKNOWN,
        /** The server does not know the SIM. */
        NOT_REGISTERED,
        /** Known, waiting for its activation code. */
        REGISTERED,
        /** Activated for the user. */
        ACTIVATED
    }

    void setUserService(UserService userService);

    /**
     * The SIM card's serial number, or null without one.
     */
    String getSimSerialNumber();

    /**
     * Asks the server for the SIM card's status (when the SIM is one to check) and keeps it.
     *
     * @return the status kept
     */
    SimCodeStatus checkSimStatusSync();
}
