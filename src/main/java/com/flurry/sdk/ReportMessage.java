package com.flurry.sdk;

/**
 * A report waiting in EventDispatcher; higher priority goes first.
 */
public final class ReportMessage {
    public ReportRequest request;
    public int priority;
    long order;
}
