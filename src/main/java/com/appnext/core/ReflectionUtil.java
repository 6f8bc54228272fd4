/*
 * Finds and calls methods by name through reflection, searching a class and then each superclass.
 * MethodInvoker collects parameter types and arguments in matching order, and on invoke resolves
 * the method through findMethod and calls it.
 */
package com.appnext.core;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ReflectionUtil {

    public static Method findMethod(Class<?> clazz, String methodName,
                                    Class<?>... parameterTypes) throws NoSuchMethodException {
        // Stops after the class whose superclass is null, or at once when clazz is null, then
        // throws.
        while (clazz != null) {
            try {
                // getDeclaredMethod also finds non-public methods, but only those declared on this
                // exact class.
                return clazz.getDeclaredMethod(methodName, parameterTypes);
            } catch (NoSuchMethodException ex) {
                clazz = clazz.getSuperclass();
            }
        }

        throw new NoSuchMethodException();
    }

    public static boolean classExists(String packageName) {
        try {
            Class.forName(packageName);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public static class MethodInvoker {

        private final Object target;
        private final String methodName;
        private Class<?> targetClass;
        private List<Class<?>> parameterTypes;
        private List<Object> arguments;
        private boolean forceAccessible;
        private boolean isStatic;

        public MethodInvoker(Object target, String methodName) {
            this.target = target;
            this.methodName = methodName;

            this.parameterTypes = new ArrayList<Class<?>>();
            this.arguments = new ArrayList<Object>();

            // With a null target and no setStaticClass call, targetClass stays null and invoke
            // throws NoSuchMethodException.
            this.targetClass = (target != null) ? target.getClass() : null;
        }

        /**
         * Changes the lookup class and makes invoke pass no receiver.
         */
        public MethodInvoker setStaticClass(Class<?> staticClass) {
            isStatic = true;
            targetClass = staticClass;
            return this;
        }

        /**
         * Types must match declared parameters exactly, e.g. int.class for an int parameter.
         */
        public <T> MethodInvoker addArgument(Class<T> parameterType, T argument) {
            parameterTypes.add(parameterType);
            arguments.add(argument);
            return this;
        }

        public MethodInvoker makeAccessible() {
            forceAccessible = true;
            return this;
        }

        public Object invoke() throws Exception {
            Class<?>[] types = new Class[parameterTypes.size()];
            types = parameterTypes.toArray(types);

            Method method = findMethod(targetClass, methodName, types);
            if (forceAccessible) {
                method.setAccessible(true);
            }

            Object[] args = arguments.toArray();
            if (isStatic) {
                return method.invoke(null, args);
            } else {
                return method.invoke(this.target, args);
            }

        }
    }
}
