/*
 * Wraps a NativeAsset that must not be null and exposes its value for string, image and video
 * assets.
 */
package com.flurry.sdk;

public final class NativeAssetAccessor {
    private static final String TAG = NativeAssetAccessor.class.getSimpleName();
    public NativeAsset asset;

    public NativeAssetAccessor(NativeAsset nativeAsset) {
        if (nativeAsset == null) {
            throw new IllegalArgumentException("NativeAsset cannot be null.");
        }
        this.asset = nativeAsset;
    }

    /**
     * All three handled types return the same value field. Any other type gives null, and a null
     * type throws NullPointerException from the switch.
     */
    public final String getValue() {
        switch (this.asset.type) {
            case STRING:
                return this.asset.value;
            case IMAGE:
                return this.asset.value;
            case VIDEO:
                return this.asset.value;
            default:
                return null;
        }
    }
}
