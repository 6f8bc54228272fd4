/*
 * Checks e-mail addresses against a pattern and reports the outcome as an int constant rather than
 * a boolean.
 */
package com.gartabex.util;

import java.util.regex.Pattern;

public class Validator {

    public static final int VALID = 1;

    public static final int INVALID = 0;

    private static final Pattern EMAIL = Pattern.compile(
            "^[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*"
                    + "@([A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?\\.)+[A-Za-z]{2,}$");

    /**
     * VALID (1) for an address of the form local@domain.tld, else INVALID (0).
     */
    public static int isEmailValid(String email) {
        // Null yields INVALID without reaching the matcher.
        return email != null && EMAIL.matcher(email).matches() ? VALID : INVALID;
    }
}
