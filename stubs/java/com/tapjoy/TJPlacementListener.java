/*
 * Tapjoy's listener also has onPurchaseRequest and onRewardRequest; this one doesn't.
 */
package com.tapjoy;

/**
 * Stand-in for Tapjoy's placement callbacks (not served).
 */
public interface TJPlacementListener {
    void onRequestSuccess(TJPlacement placement);

    void onRequestFailure(TJPlacement placement, TJError error);

    void onContentReady(TJPlacement placement);

    void onContentShow(TJPlacement placement);

    void onContentDismiss(TJPlacement placement);
}
