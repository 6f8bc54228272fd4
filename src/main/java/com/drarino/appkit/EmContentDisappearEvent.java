/*
 * Event logged when a content view leaves the screen; it carries only the view, topic
 * "con-disappear" and priority Never.
 */
package com.drarino.appkit;

import android.view.View;

public class EmContentDisappearEvent extends EmEvent {
    private View _view;

    public EmContentDisappearEvent(View view) {
        this._view = view;
    }

    EmEventPriority getEventPriority() {
        return EmEventPriority.Never;
    }

    String getTopic() {
        return "con-disappear";
    }

    View getView() {
        return this._view;
    }
}
