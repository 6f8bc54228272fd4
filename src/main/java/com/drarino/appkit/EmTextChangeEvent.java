/*
 * Event carrying the current text, with Never priority and the topic "text-change".
 */
package com.drarino.appkit;

public class EmTextChangeEvent extends EmEvent {
    private String _text;

    public EmTextChangeEvent(String text) {
        this._text = text;
    }

    @Override
    EmEventPriority getEventPriority() {
        return EmEventPriority.Never;
    }

    public String getText() {
        return _text;
    }

    @Override
    String getTopic() {
        return "text-change";
    }
}
