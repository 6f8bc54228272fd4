package com.zalnomex.common.utils;

import rx.functions.Func0;

/**
 * Always on: a failed check throws the exception the caller's supplier builds.
 */
public class Assertions {

    public static void assertEquals(Object expected, Object actual, Func0<? extends RuntimeException> exception) {
        if (expected == null ? actual != null : !expected.equals(actual)) {
            throw exception.call();
        }
    }

    public static void assertNotNull(Object o, Func0<? extends RuntimeException> exception) {
        if (o == null) {
            throw exception.call();
        }
    }
}
