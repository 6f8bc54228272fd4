/*
 * Event logged when content is shown in a view; it adds the view to the content-event fields and
 * reports topic "con-view".
 */
package com.drarino.appkit;

import android.view.View;

public class EmContentAppearEvent extends EmContentEvent {
    /**
     * Transient, so Gson leaves the view out of the serialized event; clearView drops the
     * reference.
     */
    private transient View _view;

    public EmContentAppearEvent(EmContent content, EmChat chat, View view) {
        this(content, chat, view, System.currentTimeMillis());
    }

    public EmContentAppearEvent(EmContent content, EmChat chat, View view, long viewTimestamp) {
        super(content, chat, viewTimestamp);
        this._view = view;
    }

    void clearView() {
        this._view = null;
    }

    /**
     * Two appear events are equal when their content and match IDs match ignoring case, so
     * EmEventProcessQueue's contains checks treat repeated views of the same content under one
     * match as one event.
     */
    public boolean equals(Object other) {
        try {
            if (other instanceof EmContentAppearEvent) {
                return getEqualityIdentifier().equalsIgnoreCase(((EmContentAppearEvent) other).getEqualityIdentifier());
            }
            return super.equals(other);
        } catch (Exception e) {
            return super.equals(other);
        }
    }

    String getEqualityIdentifier() {
        return new StringBuilder(String.valueOf(this._contentID)).append("-").append(this._matchID).toString();
    }

    String getTopic() {
        return "con-view";
    }

    View getView() {
        return this._view;
    }
}
