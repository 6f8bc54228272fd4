/*
 * Assertion checks that throw IllegalStateException on null or false input, but only while a
 * shared static debug switch is on.
 */
package com.zalnomex.framesequence.view;

public class Assertions {

    private static boolean DEBUG = false;

    public static void assertNotNull(Object o) {
        // The caller's argument is still evaluated when debug is off; only the throw is skipped.
        if (DEBUG && o == null) {
            throw new IllegalStateException("assert not null");
        }
    }

    public static void assertTrue(boolean value) {
        if (DEBUG && !value) {
            throw new IllegalStateException("assert true");
        }
    }

    public static void setDebug(boolean debug) {
        Assertions.DEBUG = debug;
    }
}
