/*
 * Every send reads the current service ticket and sets it as the only Authorization header. On a
 * 401 or 403 sent with a ticket, it asks for a new service ticket and sends the same request once
 * more into the same response. Tickets come from createTickets, from storage through
 * restoreTickets, or from refreshTicketSync. saveTickets and a successful refresh write them back
 * to storage under the persona. Ticket fields are guarded by this object's lock, but send holds no
 * lock during its requests.
 */
package com.gartabex.network.impl;

import com.gartabex.analytics.NPAnalyticsManager;
import com.gartabex.data.Persona;
import com.gartabex.data.impl.PersonaImpl;
import com.gartabex.network.NetworkService;
import com.gartabex.network.NetworkWrapper;
import com.gartabex.network.UrlHelper;
import com.gartabex.network.requests.Body;
import com.gartabex.network.requests.GartabexRequest;
import com.gartabex.network.responses.Response;
import com.gartabex.network.responses.TicketData;
import com.gartabex.npi.Destroyable;
import com.gartabex.storage.StorageWrapper;
import com.gartabex.user.UserService;
import com.gartabex.util.Logger;

import java.util.Iterator;

/**
 * Sends the services' requests through the NetworkWrapper with the CAS tickets: a ticket-granting
 * ticket from the login, service tickets from it, both kept in storage under the logged-in persona.
 */
public class NetworkServiceImpl implements NetworkService, Destroyable {

    private static final String TAG = "NetworkServiceImpl";
    /**
     * Prefix of the Authorization value: with ticket abc the header reads "CASST abc".
     */
    private static final String CASST = "CASST ";

    private final NetworkWrapper networkWrapper;
    private final StorageWrapper storage;
    private final UrlHelper urlHelper;
    private final NPAnalyticsManager npAnalyticsManager;
    private UserService userService;

    /**
     * The three ticket fields are read and written only under this object's lock; persona, when
     * set, is where refreshTicketSync stores a new service ticket.
     */
    private String ticketGrantingTicket;
    private String serviceTicket;
    private Persona persona;
    /**
     * Volatile because clearTickets reads it outside the lock; it starts true, so a clear before
     * any network callback still sends the DELETE.
     */
    private volatile boolean connected = true;

    public NetworkServiceImpl(NetworkWrapper networkWrapper, StorageWrapper storage, UrlHelper urlHelper,
                              NPAnalyticsManager npAnalyticsManager) {
        this.networkWrapper = networkWrapper;
        this.storage = storage;
        this.urlHelper = urlHelper;
        this.npAnalyticsManager = npAnalyticsManager;
    }

    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    /** The answer of a ticket request. */
    private static final class TicketResponse extends Response {
        @Override
        public Class<?> getResponseBodyClass() {
            return TicketData.class;
        }

        /**
         * Null when the body is absent or not TicketData.
         */
        String ticket() {
            Object body = getResponseBody();
            return body instanceof TicketData ? ((TicketData) body).getTicket() : null;
        }
    }

    @Override
    public UrlHelper getUrlHelper() {
        return urlHelper;
    }

    @Override
    public <U extends Response> U send(GartabexRequest request, U response) {
        // The ticket is read under the lock but the requests run without it, so other calls may
        // change the ticket meanwhile.
        String ticket = getServiceTicket();
        setAuthorization(request, ticket);
        networkWrapper.doRequest(request, response);
        int code = response.getResponseCode();
        // There is no retry without a ticket, so an unauthenticated request that gets a 401 is
        // returned as it is. The retry reuses the response object, which then holds the second
        // answer.
        if ((code == 401 || code == 403) && ticket != null) {
            String newTicket = refreshTicketSync();
            // If the refresh fails, the first 401 or 403 is returned.
            if (newTicket != null) {
                setAuthorization(request, newTicket);
                networkWrapper.doRequest(request, response);
            }
        }
        return response;
    }

    private static void setAuthorization(GartabexRequest request, String ticket) {
        // Removes any Authorization header already present, matched ignoring case, so a retry
        // replaces the header instead of adding a second one; a null ticket leaves the request
        // with none.
        for (Iterator<GartabexRequest.Header> it = request.getHeaders().iterator(); it.hasNext(); ) {
            if (UrlHelper.HEADER_AUTH.equalsIgnoreCase(it.next().getKey())) {
                it.remove();
            }
        }
        if (ticket != null) {
            request.addHeader(UrlHelper.HEADER_AUTH, CASST + ticket);
        }
    }

    private synchronized String getServiceTicket() {
        return serviceTicket;
    }

    @Override
    public synchronized int createTickets(Object credentials) {
        TicketResponse granting = networkWrapper.doRequest(
                new GartabexRequest(urlHelper.getTicketGrantingUrl(), UrlHelper.HTTP_POST, credentials), new TicketResponse());
        // On failure the held tickets and persona are left as they were, and the HTTP status is
        // returned.
        if (!urlHelper.isSuccessful(granting) || granting.ticket() == null) {
            return granting.getResponseCode();
        }
        ticketGrantingTicket = granting.ticket();
        // Persona stays null until saveTickets, so a refresh before that is not written to
        // storage.
        serviceTicket = null;
        persona = null;
        TicketResponse service = requestServiceTicket();
        // If this step fails, serviceTicket stays null while the new ticket-granting ticket is
        // kept, and the failing status is returned.
        if (urlHelper.isSuccessful(service)) {
            serviceTicket = service.ticket();
        }
        return service.getResponseCode();
    }

    private TicketResponse requestServiceTicket() {
        return networkWrapper.doRequest(new GartabexRequest(urlHelper.getTicketGettingUrl(), UrlHelper.HTTP_POST,
                new Body(ticketGrantingTicket)), new TicketResponse());
    }

    /**
     * A new service ticket from the ticket-granting ticket; null when there is none or the server
     * refuses it (then the ticket held so far is dropped too).
     */
    @Override
    public synchronized String refreshTicketSync() {
        if (ticketGrantingTicket == null) {
            return null;
        }
        TicketResponse service = requestServiceTicket();
        if (!urlHelper.isSuccessful(service)) {
            Logger.error(TAG, "service ticket refused: " + service.getResponseCode());
            // Only a 401 drops the held service ticket; other refusals keep it for the next send.
            if (service.getResponseCode() == 401) {
                serviceTicket = null;
            }
            return null;
        }
        serviceTicket = service.ticket();
        // Stored only once a persona is known, from restoreTickets or saveTickets.
        if (persona != null) {
            storage.setTicket(persona, serviceTicket);
        }
        return serviceTicket;
    }

    @Override
    public synchronized boolean restoreTickets(String personaJid) {
        ticketGrantingTicket = storage.getTicketGrantingTicket(personaJid);
        serviceTicket = storage.getTicket(personaJid);
        // A persona with only the JID set, so that refreshTicketSync can store new service tickets
        // under it.
        persona = new PersonaImpl(null, personaJid, null, null);
        // The result depends only on the ticket-granting ticket; the service ticket may still be
        // null.
        return ticketGrantingTicket != null;
    }

    @Override
    public synchronized void saveTickets(Persona persona) {
        this.persona = persona;
        storage.setTicketGrantingTicket(persona, ticketGrantingTicket);
        storage.setTicket(persona, serviceTicket);
    }

    @Override
    public void clearTickets() {
        String tgt;
        Persona oldPersona;
        // Fields are copied and cleared under the lock, and the storage writes and DELETE run
        // after it, so other ticket calls are not held up by the request.
        synchronized (this) {
            tgt = ticketGrantingTicket;
            oldPersona = persona;
            ticketGrantingTicket = null;
            serviceTicket = null;
            persona = null;
        }
        if (oldPersona != null) {
            storage.setTicketGrantingTicket(oldPersona, null);
            storage.setTicket(oldPersona, null);
        }
        // While offline the server-side ticket is not ended; the local tickets are cleared either
        // way.
        if (tgt != null && connected) {
            // The ticket is appended to the ticket-granting URL as a path segment.
            networkWrapper.doRequest(new GartabexRequest(urlHelper.getTicketGrantingUrl() + "/" + tgt,
                    UrlHelper.HTTP_DELETE, null), new TicketResponse());
        }
    }

    @Override
    public void networkConnected() {
        connected = true;
    }

    @Override
    public void networkDisconnected() {
        connected = false;
    }

    @Override
    public synchronized void destroy() {
        // Clears only the held fields; stored tickets stay, so restoreTickets can load them again.
        ticketGrantingTicket = null;
        serviceTicket = null;
        persona = null;
    }
}
