/*
 * Provides a static factory for a Reflection.MethodCall that pairs a target, which may be null,
 * with a method name.
 */
package com.belbelix.sdk.vast.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Entry point for reflective calls.
 */
public final class ReflectionEntry {

    private ReflectionEntry() {
    }

    @NonNull
    public static Reflection.MethodCall call(@Nullable Object target, @NonNull String methodName) {
        return new Reflection.MethodCall(target, methodName);
    }
}
