/*
 * Computes an MD5 hex digest of a string through a static helper on a class that has no instances;
 * the digest runs over the string's UTF-8 bytes, and each byte is written as two hex digits.
 */
package com.belbelix.sdk.utils;

import android.support.annotation.NonNull;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class HashUtils {

    private HashUtils() {
    }

    /**
     * The 32-character lowercase hex MD5 of the UTF-8 bytes (as DeviceId's md5).
     */
    @NonNull
    public static String asMD5(@NonNull String string) {
        try {
            final byte[] digest = MessageDigest.getInstance("MD5").digest(string.getBytes(Charset.forName("UTF-8")));
            final StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xFF turns a negative byte into 0..255, so the byte 0xAB prints as
                // "ab" and never as a sign-extended value.
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
