/*
 * Calls a method by name through reflection. A MethodInvoker collects a receiver or a static
 * class, ordered parameter types with their arguments and an accessibility flag; invoke() then
 * looks the method up with findMethod and calls it.
 */
package com.belbelix.sdk.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ReflectionUtils {

    @NonNull
    private static Method findMethod(@Nullable Class<?> clazz,
                                     @NonNull String methodName,
                                     @Nullable Class<?>... paramTypes) throws NoSuchMethodException {

        // Walks from the given class up through its superclasses using getDeclaredMethod, so
        // private and protected methods declared on an ancestor are found. Parameter types must
        // match the declaration exactly, e.g. int.class rather than Integer.class. A null class
        // throws at once.
        while (clazz != null) {
            try {
                return clazz.getDeclaredMethod(methodName, paramTypes);
            } catch (NoSuchMethodException e) {
                clazz = clazz.getSuperclass();
            }
        }
        throw new NoSuchMethodException();
    }

    public static class MethodInvoker {

        @Nullable
        private final Object receiver;

        @Nullable
        private Class<?> targetClass;

        @NonNull
        private final String methodName;

        @NonNull
        private final List<Class<?>> paramTypes;

        @NonNull
        private final List<Object> args;

        private boolean accessible, isStatic;

        public MethodInvoker(@Nullable Object receiver, @NonNull String methodName) {

            this.receiver = receiver;
            this.methodName = methodName;
            this.paramTypes = new ArrayList<>();
            this.args = new ArrayList<>();

            // Without setStaticClass the search starts at the receiver's runtime class; a null
            // receiver leaves no class, so invoke() throws NoSuchMethodException.
            this.targetClass = receiver != null ? receiver.getClass() : null;
        }

        @NonNull
        public MethodInvoker setStaticClass(@Nullable Class<?> cls) {

            // Static calls search the given class and pass null as the receiver.
            this.isStatic = true;
            this.targetClass = cls;
            return this;
        }

        @NonNull
        public MethodInvoker setAccessible() {

            this.accessible = true;
            return this;
        }

        @NonNull
        public <T> MethodInvoker addParam(@NonNull Class<T> paramType, @Nullable T arg) {

            // Types and arguments are kept in parallel lists, so the order of addParam calls fixes
            // the signature searched for.
            paramTypes.add(paramType);
            args.add(arg);
            return this;
        }

        @NonNull
        public Object invoke() throws Exception {

            final Method method = ReflectionUtils.findMethod(targetClass, methodName, paramTypes.toArray(new Class<?>[paramTypes.size()]));
            if (accessible) {
                // Required to call members not accessible from this package, such as private
                // methods.
                method.setAccessible(true);
            }

            Object[] args = this.args.toArray();
            if (isStatic) {
                return method.invoke(null, args);
            } else {
                return method.invoke(receiver, args);
            }

        }
    }

}
