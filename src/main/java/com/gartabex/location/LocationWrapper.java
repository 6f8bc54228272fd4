package com.gartabex.location;

import com.gartabex.npi.Destroyable;

/**
 * Platform side of the location: finds and formats the device's location.
 */
public interface LocationWrapper extends Destroyable {
}
