package com.gartabex.network;

import com.gartabex.data.Persona;
import com.gartabex.network.requests.GartabexRequest;
import com.gartabex.network.responses.Response;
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

    /**
     * The URLs of the server this sends to (for the services that are given no UrlHelper).
     */
    UrlHelper getUrlHelper();

    /**
     * Sends a request to the server on the calling thread, with the service ticket held (if any)
     * as "Authorization: CASST ticket"; a 401 or 403 gets a new ticket and the request is sent once
     * more.
     *
     * @return the response passed in, filled
     */
    <U extends Response> U send(GartabexRequest request, U response);

    /**
     * Logs in to the server: a ticket-granting ticket for the credentials (a Login, or the
     * e-mail or username and password as {"email", "password"}), then a service ticket.
     *
     * @return the HTTP status of the step that failed, or of the service ticket when both worked
     */
    int createTickets(Object credentials);

    /**
     * Takes the tickets stored for this persona's JID; false when no ticket-granting ticket is stored.
     */
    boolean restoreTickets(String personaJid);

    /**
     * Stores the tickets held under this (the logged-in) persona.
     */
    void saveTickets(Persona persona);

    /**
     * Ends the ticket-granting ticket on the server and forgets both tickets.
     */
    void clearTickets();
}
