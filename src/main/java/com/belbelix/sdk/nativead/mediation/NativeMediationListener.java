package com.belbelix.sdk.nativead.mediation;

import com.belbelix.sdk.mediation.MediationListener;

/**
 * {@link MediationListener} for native adapters, told also when the ad's video ends.
 */
public interface NativeMediationListener extends MediationListener {

    /**
     * The ad's video played to its end.
     */
    void onVideoComplete();
}
