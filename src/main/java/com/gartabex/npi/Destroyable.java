/*
 * Gives objects one teardown call, destroy(), with no result.
 */
package com.gartabex.npi;

public interface Destroyable {
    void destroy();
}
