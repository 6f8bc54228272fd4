package com.gartabex.data;

public class GameSession {

    private String sessionId;

    public String getSessionId() {
        return sessionId;
    }
}
