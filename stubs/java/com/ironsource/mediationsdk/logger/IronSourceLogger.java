package com.ironsource.mediationsdk.logger;

/**
 * Stand-in for ironSource's logger (not served): only the tags its log lines carry.
 */
public class IronSourceLogger {
    public enum IronSourceTag {
        API, CALLBACK
    }
}
