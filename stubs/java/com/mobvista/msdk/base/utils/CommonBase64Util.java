package com.mobvista.msdk.base.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/** Stand-in for the MobVista SDK's Base64 helper: standard Base64 of the UTF-8 text, one line. */
public class CommonBase64Util {
    public static String newBase64Encode(String text) {
        if (text == null) {
            return null;
        }
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
