package com.obsadex.net;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * The payload codec of the ad server protocol: request params and answers travel as URL-safe
 * Base64 (no padding, no line breaks) of their UTF-8 text, so they fit in a query string as they are.
 */
public class StringDecoder {
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;

    public static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), FLAGS);
    }

    public static String decode(String text) {
        return new String(Base64.decode(text.trim(), FLAGS), StandardCharsets.UTF_8);
    }
}
