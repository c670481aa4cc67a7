/*
 * Holds a value that may be missing, with null standing for absent, so of(null) acts like empty();
 * get() throws NoSuchElementException unless isPresent() is true.
 */
package com.ixdenor.analytics.mobile.dfy.base.functional;

import java.util.NoSuchElementException;

/**
 * A value that may be absent.
 */
public final class OptionalValue<T> {
    /**
     * One empty instance is shared by every type argument, since it holds no value and never
     * yields a T.
     */
    private static final OptionalValue<?> EMPTY = new OptionalValue<Object>(null);

    private final T value;

    private OptionalValue(T value) {
        this.value = value;
    }

    public static <T> OptionalValue<T> of(T value) {
        return new OptionalValue<T>(value);
    }

    @SuppressWarnings("unchecked")
    public static <T> OptionalValue<T> empty() {
        return (OptionalValue<T>) EMPTY;
    }

    public boolean isPresent() {
        return value != null;
    }

    public T get() {
        if (value == null) {
            throw new NoSuchElementException("No value present");
        }
        return value;
    }
}
