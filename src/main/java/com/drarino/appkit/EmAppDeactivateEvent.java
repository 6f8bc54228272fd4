package com.drarino.appkit;

import com.google.gson.annotations.SerializedName;

/**
 * Queued when the app goes to the background; pushed with the other delayed events.
 */
public class EmAppDeactivateEvent extends EmEvent {
    @SerializedName("ss")
    private String _appSessionID;

    public EmAppDeactivateEvent(String appSessionID) {
        this._appSessionID = appSessionID;
    }

    @Override
    EmEventPriority getEventPriority() {
        return EmEventPriority.Eventual;
    }

    @Override
    String getTopic() {
        return "app-deactivate";
    }
}
