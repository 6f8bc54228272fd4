/*
 * Treats null and zero-length strings as empty; whitespace-only text is not.
 */
package com.gartabex.util;

public class Util {

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
