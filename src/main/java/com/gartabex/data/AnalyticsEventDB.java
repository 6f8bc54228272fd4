package com.gartabex.data;

/**
 * An analytics event queued in the database until it is uploaded.
 */
public class AnalyticsEventDB {
}
