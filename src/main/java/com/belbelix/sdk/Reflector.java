package com.belbelix.sdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Entry point for reflective method invocation.
 */
public class Reflector {

    /**
     * Public and mutable. Replacing it changes the builders that builderFor returns.
     */
    @NonNull
    public static Reflector instance = new Reflector();

    /**
     * Returns a builder that invokes the named method on the given object.
     *
     * @param target The object to invoke the builder's method on.
     * @param methodName The name of the method to be invoked.
     * @return A new {@link ReflectionUtils.MethodInvoker} object targeting the given object and method name.
     */
    @NonNull
    public static ReflectionUtils.MethodInvoker builderFor(@Nullable Object target, @NonNull String methodName) {
        // Delegates to the current instance rather than building directly, so a replacement
        // instance takes effect here.
        return instance.builder(target, methodName);
    }

    /**
     * Returns a builder that invokes the named method on the given object.
     *
     * @param target The object to invoke the builder's method on.
     * @param methodName The name of the method to be invoked.
     * @return A new {@link ReflectionUtils.MethodInvoker} object targeting the given object and method name.
     */
    @NonNull
    public ReflectionUtils.MethodInvoker builder(@Nullable Object target, @NonNull String methodName) {
        return new ReflectionUtils.MethodInvoker(target, methodName);
    }
}
