/*
 * Static wrappers over android.util.Base64 that turn its unchecked failures into the checked
 * CodecException, so callers must handle bad input explicitly.
 */
package com.belbelix.sdk.utils;

import android.support.annotation.NonNull;
import android.util.Base64;

/**
 * Base64 in one line when encoding; line breaks are skipped when decoding.
 */
public final class Base64Codec {

    private Base64Codec() {
    }

    @NonNull
    public static byte[] decode(@NonNull String encoded) throws CodecException {
        try {
            // DEFAULT accepts input wrapped across lines; characters outside the Base64 alphabet
            // raise IllegalArgumentException, rethrown as CodecException.
            return Base64.decode(encoded, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new CodecException("Bad Base64 input", e);
        }
    }

    @NonNull
    public static byte[] decode(@NonNull byte[] encoded) throws CodecException {
        try {
            return Base64.decode(encoded, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new CodecException("Bad Base64 input", e);
        }
    }

    @NonNull
    public static String encode(@NonNull byte[] data) throws CodecException {
        try {
            // NO_WRAP leaves out every line terminator, so the result is a single line usable in a
            // header or a JSON string.
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (RuntimeException e) {
            throw new CodecException("Can't encode to Base64", e);
        }
    }
}
