/*
 * Event for a user selecting content, with topic "con-select"; all payload fields come from
 * EmContentEvent, and the timestamp defaults to now.
 */
package com.drarino.appkit;

public class EmContentSelectEvent extends EmContentEvent {
    public EmContentSelectEvent(EmContent content, EmChat chat) {
        this(content, chat, System.currentTimeMillis());
    }

    public EmContentSelectEvent(EmContent content, EmChat chat, long selectTimestamp) {
        super(content, chat, selectTimestamp);
    }

    String getTopic() {
        return "con-select";
    }
}
