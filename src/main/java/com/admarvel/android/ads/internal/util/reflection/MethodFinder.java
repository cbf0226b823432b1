/*
 * Finds a method by name and parameter types, searching the class and then each superclass, and
 * invokes it through a small builder. MethodCall collects the receiver, the parameter types and
 * the parameter values in matching order. invoke resolves the method with findMethod and calls it
 * on the receiver, or on null for static calls. Errors propagate unwrapped, as their original
 * types.
 */
package com.admarvel.android.ads.internal.util.reflection;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class MethodFinder {

    public static class MethodCall {
        public final Object receiver;
        public final String methodName;
        /**
         * Defaults to the receiver's runtime class. withReceiverClass replaces it and marks the
         * call static.
         */
        public Class<?> receiverClass;
        public List<Class<?>> parameterTypes;
        public List<Object> parameterValues;
        public boolean staticCall;
        public boolean accessible;

        public MethodCall(Object receiver, String methodName) {
            this.receiver = receiver;
            this.methodName = methodName;
            parameterTypes = new ArrayList<Class<?>>();
            parameterValues = new ArrayList<Object>();
            receiverClass = receiver != null ? receiver.getClass() : null;
        }

        /**
         * Switches to a static call. invoke then passes null as the receiver, so the target must
         * be a static method of the given class.
         */
        public MethodCall withReceiverClass(Class<?> receiverClass) {
            this.staticCall = true;
            this.receiverClass = receiverClass;
            return this;
        }

        /**
         * Types and values are appended together, so the order of calls sets the parameter order
         * of the signature that is looked up.
         */
        public <T> MethodCall withParameter(Class<T> paramType, T value) {
            parameterTypes.add(paramType);
            parameterValues.add(value);
            return this;
        }

        public Object invoke() {
            try {
                Class[] paramTypes = new Class[parameterTypes.size()];
                paramTypes = parameterTypes.toArray(paramTypes);
                Method method = findMethod(receiverClass, methodName, paramTypes);
                // Callers set this directly, since it has no setter, to reach private or protected
                // methods.
                if (accessible) {
                    method.setAccessible(true);
                }
                Object[] params = parameterValues.toArray();
                // An exception thrown by the target arrives wrapped in InvocationTargetException,
                // and the catch rethrows that wrapper as is.
                return method.invoke(staticCall ? null : receiver, params);
            } catch (Throwable throwable) {
                throw rethrowUnchecked(throwable);
            }
        }

        private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    /**
     * getDeclaredMethod also sees non-public methods, so each class up the hierarchy is checked in
     * turn. For example, a method declared only in the direct superclass is found on the second
     * pass of the loop.
     */
    public static Method findMethod(Class<?> clazz, String methodName, Class<?>... parameterTypes) {
        try {
            while (clazz != null) {
                try {
                    return clazz.getDeclaredMethod(methodName, parameterTypes);
                } catch (NoSuchMethodException e) {
                    // continue with clazz being parent class
                }

                clazz = clazz.getSuperclass();
            }

            // Reached when even Object lacks the method. It is also reached when clazz was null
            // from the start, as with a MethodCall built from a null receiver and no receiver
            // class.
            throw new NoSuchMethodException();
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
