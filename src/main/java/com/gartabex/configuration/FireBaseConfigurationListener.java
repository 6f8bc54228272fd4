package com.gartabex.configuration;

/**
 * Told when a remote configuration fetch has finished.
 */
public interface FireBaseConfigurationListener {

    void onFireBaseConfigurationLoaded();

    void onFireBaseConfigurationLoadingFailed();
}
