package com.drarino.appkit;

import java.security.SecureRandom;

/**
 * Random identifiers for sessions, devices, experiences, models, matches and events: letters and
 * digits, exactly the requested length.
 */
class EmGuid {
    private static final int DEFAULT_LENGTH = 16;
    private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    static String generateGuid() {
        return generateGuid(DEFAULT_LENGTH);
    }

    static String generateGuid(int length) {
        StringBuilder guid = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            guid.append(CHARACTERS.charAt(RANDOM.nextInt(CHARACTERS.length())));
        }
        return guid.toString();
    }
}
