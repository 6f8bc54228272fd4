package com.flurry.sdk;

/**
 * An item of a Section of native assets.
 */
public interface NativeAssetItem {
}
