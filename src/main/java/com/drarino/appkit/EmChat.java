package com.drarino.appkit;

/**
 * The host app's conversation that content and messages belong to.
 */
public class EmChat {
    private final String _chatID;
    private final int _numberOfParticipants;

    public EmChat(String chatID, int numberOfParticipants) {
        _chatID = chatID;
        _numberOfParticipants = numberOfParticipants;
    }

    public String getChatID() {
        return _chatID;
    }

    public int getNumberOfParticipants() {
        return _numberOfParticipants;
    }
}
