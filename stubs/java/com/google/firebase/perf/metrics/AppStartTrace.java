package com.google.firebase.perf.metrics;

/**
 * Stand-in for Firebase Performance's app start trace (not served): it would time the launcher
 * activity's onCreate, onStart and onResume and report the start-up time; here the calls do
 * nothing.
 */
public class AppStartTrace {

    private AppStartTrace() {
    }

    public static void setLauncherActivityOnCreateTime(String activity) {
    }

    public static void setLauncherActivityOnStartTime(String activity) {
    }

    public static void setLauncherActivityOnResumeTime(String activity) {
    }
}
