package com.tapjoy;

/**
 * Stand-in for Tapjoy's video callbacks of a placement (not served).
 */
public interface TJPlacementVideoListener {
    void onVideoStart(TJPlacement placement);

    void onVideoError(TJPlacement placement, String message);

    void onVideoComplete(TJPlacement placement);
}
