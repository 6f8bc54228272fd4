package com.mopub.nativeads;

/**
 * Stand-in for MoPub's native ad error codes (MoPub is not served).
 */
public enum NativeErrorCode {
    UNSPECIFIED,
    NETWORK_NO_FILL,
    CONNECTION_ERROR,
    INVALID_RESPONSE,
    IMAGE_DOWNLOAD_FAILURE,
    NATIVE_ADAPTER_CONFIGURATION_ERROR,
    NATIVE_RENDERER_CONFIGURATION_ERROR
}
