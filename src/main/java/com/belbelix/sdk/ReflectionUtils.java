package com.belbelix.sdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Reflection helpers behind Reflector, used where the target class may not be on the classpath.
 */
public class ReflectionUtils {

    /**
     * Looks up a declared method in the given class or its superclasses.
     */
    @NonNull
    private static Method findMethod(
            @Nullable Class<?> targetClass,
            @NonNull String methodName,
            @Nullable Class<?>... paramTypes) throws NoSuchMethodException {
        Method method;

        // Walks up the superclass chain. Parameter types must match the declaration exactly, so a
        // Boolean argument won't find a boolean parameter. Interfaces are not searched.
        while (targetClass != null) {
            try {
                method = targetClass.getDeclaredMethod(methodName, paramTypes);
                return method;
            } catch (NoSuchMethodException ex) {
                targetClass = targetClass.getSuperclass();
            }
        }

        // Also thrown when targetClass is null from the start.
        throw new NoSuchMethodException();
    }

    /**
     * Builder that invokes a {@link Method} by reflection.
     */
    public static class MethodInvoker {

        @Nullable
        private final Object target;

        @NonNull
        private final String methodName;

        @NonNull
        private final List<Class<?>> paramTypes;

        @NonNull
        private final List<Object> args;

        @Nullable
        private Class<?> targetClass;

        private boolean accessible;

        private boolean isStatic;

        /**
         * Creates a new instance of {@link MethodInvoker}.
         *
         * @param target     The object that this particular {@link Method} should be invoked on.
         * @param methodName The name of the method.
         */
        public MethodInvoker(@Nullable Object target, @NonNull String methodName) {
            this.target = target;
            this.methodName = methodName;
            this.paramTypes = new ArrayList<>();
            this.args = new ArrayList<>();
            // Taken from the runtime class of target. It stays null for a null target until
            // forClass is called.
            this.targetClass = target == null ? null : target.getClass();
        }

        /**
         * Specifies the class which contains the static method that should be invoked.
         *
         * @param targetClass The class that contains the desired method.
         * @return This builder object.
         */
        @NonNull
        public MethodInvoker forClass(@Nullable Class<?> targetClass) {
            // Switches to static invocation. Any target given to the constructor is ignored by
            // invoke.
            isStatic = true;
            this.targetClass = targetClass;
            return this;
        }

        /**
         * Makes the method accessible before it is invoked, so non-public methods can be called.
         *
         * @return This builder object.
         */
        @NonNull
        public MethodInvoker setAccessible() {
            accessible = true;
            return this;
        }

        /**
         * Sets the parameters that this method takes.
         *
         * @param paramType The class of the parameter.
         * @param arg       The value of the parameter.
         * @param <T>       The actual parameter type.
         * @return This builder object.
         */
        @NonNull
        public <T> MethodInvoker withParam(@NonNull Class<T> paramType, @NonNull T arg) {
            // Calls to withParam must follow the method's parameter order, because types and
            // values are matched by position.
            paramTypes.add(paramType);
            args.add(arg);
            return this;
        }

        /**
         * Invokes the described method.
         *
         * @return The result of the method call, if any.
         * @throws Exception The method was not found, could not be invoked or threw.
         */
        @NonNull
        public Object invoke() throws Exception {

            Class<?>[] paramsTypesArray = new Class[paramTypes.size()];
            paramsTypesArray = paramTypes.toArray(paramsTypesArray);
            final Method method = findMethod(targetClass, methodName, paramsTypesArray);

            if (accessible) {
                method.setAccessible(true);
            }

            final Object[] args = this.args.toArray();
            // Exceptions thrown by the invoked method arrive wrapped in InvocationTargetException.
            return isStatic ? method.invoke(null, args) : method.invoke(target, args);
        }
    }
}
