package com.crashlytics.android;

/**
 * Stand-in for the Crashlytics kit (crash reporting; not served): a kit the app hands to Fabric.
 */
public class Crashlytics {
}
