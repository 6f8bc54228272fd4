/*
 * Event for sharing content, adding the share count under key "ac" to the content-event fields.
 */
package com.drarino.appkit;

import com.google.gson.annotations.SerializedName;

public class EmContentShareEvent extends EmContentEvent {
    @SerializedName("ac")
    private Integer _shareCount;

    /**
     * Uses the current time as the timestamp through the two-argument superclass constructor.
     */
    public EmContentShareEvent(EmContent content, EmChat emChat, int shareCount) {
        super(content, emChat);
        this._shareCount = Integer.valueOf(shareCount);
    }

    public EmContentShareEvent(EmContent content, EmChat emChat, int shareCount, long shareTimestamp) {
        super(content, emChat, shareTimestamp);
        this._shareCount = Integer.valueOf(shareCount);
    }

    int getShareCount() {
        return this._shareCount.intValue();
    }

    String getTopic() {
        return "con-share";
    }
}
