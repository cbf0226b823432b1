/*
 * Creates MethodCall builders through a shared, replaceable INSTANCE. invocationFor delegates to
 * that field, so assigning a different factory changes how every later invocation is built.
 */
package com.admarvel.android.ads.internal.util.reflection;

import com.admarvel.android.ads.internal.util.reflection.MethodFinder.MethodCall;

public class ReflectionFactory {

    public static ReflectionFactory INSTANCE = new ReflectionFactory();

    public static MethodCall invocationFor(Object receiver, String methodName) {
        return INSTANCE.newInvocation(receiver, methodName);
    }

    public MethodCall newInvocation(Object receiver, String methodName) {
        return new MethodCall(receiver, methodName);
    }
}
