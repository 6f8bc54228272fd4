package com.gartabex.data;

/**
 * An analytics event queued in the database until it is uploaded: its row id and its text.
 */
public class AnalyticsEventDB {

    private final int id;

    private final String event;

    public AnalyticsEventDB(int id, String event) {
        this.id = id;
        this.event = event;
    }

    public int getId() {
        return id;
    }

    public String getEvent() {
        return event;
    }
}
