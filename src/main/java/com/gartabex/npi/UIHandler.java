/*
 * Lets background code hand a Runnable to the UI thread.
 */
package com.gartabex.npi;

public interface UIHandler {
    void runOnUiThread(Runnable runnable);
}
