package com.ixdenor.analytics.mobile.dfy.base.functional;

/**
 * Supplies a value on each call.
 */
public interface ValueSupplier<T> {
    T get();
}
