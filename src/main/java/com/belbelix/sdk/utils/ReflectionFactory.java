/*
 * Creates ReflectionUtils.MethodInvoker builders through a replaceable static instance: forMethod
 * delegates to whatever factory is stored in instance, so a subclass assigned there controls which
 * invokers callers receive.
 */
package com.belbelix.sdk.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class ReflectionFactory {

    @NonNull
    protected static ReflectionFactory instance = new ReflectionFactory();

    @NonNull
    public static ReflectionUtils.MethodInvoker forMethod(@Nullable Object receiver, @NonNull String methodName) {
        return instance.createInvoker(receiver, methodName);
    }

    @NonNull
    public ReflectionUtils.MethodInvoker createInvoker(@Nullable Object receiver, @NonNull String methodName) {
        return new ReflectionUtils.MethodInvoker(receiver, methodName);
    }
}
