/*
 * Builds a reflective method call step by step and then runs it. A MethodCall collects a method
 * name, a class to search and an ordered list of declared parameter types with matching arguments.
 * invoke looks the method up with findMethod, starting at that class. It then calls the method on
 * the target, or statically with a null receiver once withTargetClass has been used.
 */
package com.belbelix.sdk.vast.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class Reflection {

    public static class MethodCall {

        private final @Nullable Object target;
        private final @NonNull String methodName;
        private final @NonNull List<Class<?>> paramTypes;
        private final @NonNull List<Object> arguments;
        private @Nullable Class<?> targetClass;
        private boolean accessible;
        private boolean invokeStatic;

        public MethodCall(@Nullable Object target, @NonNull String methodName) {
            this.target = target;
            this.methodName = methodName;
            this.paramTypes = new ArrayList<Class<?>>();
            this.arguments = new ArrayList<Object>();
            // The class searched is the target's runtime class; a null target leaves it null, and
            // then invoke throws NoSuchMethodException unless withTargetClass supplies one.
            this.targetClass = target != null ? target.getClass() : null;
        }

        @NonNull
        public MethodCall withTargetClass(@Nullable Class<?> targetClass) {
            // Switching to a static call means the stored target is ignored from now on, even if
            // it is non-null.
            this.invokeStatic = true;
            this.targetClass = targetClass;
            return this;
        }

        @NonNull
        public <T> MethodCall withArgument(@NonNull Class<T> clazz, @Nullable T arg) {
            // Types and arguments grow in step, so call order fixes parameter order; lookup uses
            // the declared clazz rather than the argument's runtime class, which lets a null
            // argument still match.
            paramTypes.add(clazz);
            arguments.add(arg);
            return this;
        }

        @NonNull
        public Object invoke()
                throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Class[] types = new Class[paramTypes.size()];
            types = paramTypes.toArray(types);
            // Lookup matches the exact declared parameter types, so a subclass in the list does
            // not match a method declared with its supertype.
            Method m = findMethod(targetClass, methodName, types);
            if (accessible) {
                m.setAccessible(true);
            }
            Object[] args = arguments.toArray();
            if (invokeStatic) {
                return m.invoke(null, args);
            }
            return m.invoke(target, args);
        }
    }

    /**
     * Looks up a declared method on the class or, failing that, on its superclasses.
     */
    @NonNull
    private static Method findMethod(@Nullable Class<?> clazz, @NonNull String methodName,
                                     @Nullable Class<?>... parameterTypes) throws NoSuchMethodException {
        // A null starting class skips the loop; the loop also ends after Object, whose superclass
        // is null.
        while (clazz != null) {
            try {
                return clazz.getDeclaredMethod(methodName, parameterTypes);
            } catch (NoSuchMethodException ignore) {
                clazz = clazz.getSuperclass();
            }
        }
        throw new NoSuchMethodException();
    }
}
