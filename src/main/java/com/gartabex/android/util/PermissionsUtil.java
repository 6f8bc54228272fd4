package com.gartabex.android.util;

import android.Manifest;

/**
 * Runtime permissions the app asks for together.
 */
public class PermissionsUtil {

    /** What a call needs: the microphone and the phone state. */
    public static final String[] CALLING_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE
    };
}
