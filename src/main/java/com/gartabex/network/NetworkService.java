package com.gartabex.network;

import com.gartabex.npi.GartaBexAPI;

/**
 * Calls to the app's server and the service ticket they are made with.
 */
public interface NetworkService extends GartaBexAPI.NetworkConnectionListener {

    /**
     * Gets a new service ticket from the server on the calling thread.
     *
     * @return the new ticket
     */
    String refreshTicketSync();
}
