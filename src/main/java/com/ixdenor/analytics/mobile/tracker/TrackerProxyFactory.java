package com.ixdenor.analytics.mobile.tracker;

import android.util.Log;

import com.ixdenor.analytics.mobile.dfy.base.exception.ExceptionHandler;
import com.ixdenor.analytics.mobile.dfy.base.functional.OptionalValue;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Builds a java.lang.reflect.Proxy for an interface that forwards each call to the delegate a
 * DelegateProvider supplies. The delegate is asked for once, on the first call; without one, calls
 * do nothing. Exceptions from the delegate are reported and never reach the caller, which gets the
 * default value of the return type instead.
 */
final class TrackerProxyFactory {
    private static final String TAG = "IxdenorTracker";

    private TrackerProxyFactory() {
    }

    static <T> T create(final DebugSettings debugSettings, final DelegateProvider<T> provider,
                        final ProxyInterfaceInfo<T> info) {
        final Class<T> targetClass = info.getTargetClass();
        final InvocationHandler handler = new InvocationHandler() {
            private OptionalValue<T> delegate;

            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getDeclaringClass() == Object.class) {
                    return invokeObjectMethod(proxy, method, args);
                }
                try {
                    if (delegate == null) {
                        delegate = provider.get();
                    }
                    if (delegate.isPresent()) {
                        return method.invoke(delegate.get(), args);
                    }
                    if (debugSettings.isDebugEnabled()) {
                        Log.d(TAG, "No delegate for " + targetClass.getSimpleName() + "; "
                                + method.getName() + " ignored.");
                    }
                } catch (InvocationTargetException ex) {
                    final Throwable cause = ex.getCause();
                    ExceptionHandler.report(cause instanceof Exception ? (Exception) cause : ex);
                } catch (Exception ex) {
                    ExceptionHandler.report(ex);
                }
                return defaultValue(method.getReturnType());
            }

            private Object invokeObjectMethod(Object proxy, Method method, Object[] args) {
                final String name = method.getName();
                if (name.equals("equals")) {
                    return proxy == args[0];
                } else if (name.equals("hashCode")) {
                    return System.identityHashCode(proxy);
                }
                return "Proxy for " + targetClass.getName() + "@"
                        + Integer.toHexString(System.identityHashCode(proxy));
            }
        };
        return targetClass.cast(Proxy.newProxyInstance(
                targetClass.getClassLoader(), new Class<?>[]{targetClass}, handler));
    }

    /** null for objects and void, else the primitive's default (false, 0). */
    private static Object defaultValue(Class<?> type) {
        if (!type.isPrimitive() || type == void.class) {
            return null;
        }
        return Array.get(Array.newInstance(type, 1), 0);
    }
}
