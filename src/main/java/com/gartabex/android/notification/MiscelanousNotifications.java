package com.gartabex.android.notification;

import com.gartabex.data.Persona;

/**
 * One line of the stacked miscellaneous notification (fresh install, logout, simple and join
 * notifications): its text and the conversation it belongs to, "" when none.
 */
public class MiscelanousNotifications {

    private final String message;
    private final String conversationId;
    private final Persona persona;

    public MiscelanousNotifications(String message, String conversationId, Persona persona) {
        this.message = message;
        this.conversationId = conversationId;
        this.persona = persona;
    }

    public String getMessage() {
        return message;
    }
}
