package com.gartabex.contacts;

import com.gartabex.handler.BaseResponseHandler;

import java.util.List;

/**
 * Invitations sent to contacts (implemented by InviteServiceImpl).
 */
public interface InviteService {

    /**
     * Invites these addresses (phone numbers or e-mail addresses); the handler's message has the
     * HTTP status as what and the number of invitations sent as obj.
     */
    void invite(List<String> addresses, String message, BaseResponseHandler handler);
}
