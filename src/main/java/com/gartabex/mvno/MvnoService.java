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
        UNKNOWN
    }

    void setUserService(UserService userService);
}
