package com.gartabex.location;

import com.gartabex.npi.Destroyable;

/**
 * Platform side of the location: finds and formats the device's location.
 */
public interface LocationWrapper extends Destroyable {

    /**
     * The newest fix the device's providers hold, kept for later; else the one kept before; null
     * when there is none.
     */
    Object getLastKnownLocation();
}
