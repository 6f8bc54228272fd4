/*
 * Holds one game session's id, which is set once by the constructor and afterwards only read.
 */
package com.gartabex.data;

public class GameSession {

    private String sessionId;

    public GameSession(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }
}
