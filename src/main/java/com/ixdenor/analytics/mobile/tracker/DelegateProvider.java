package com.ixdenor.analytics.mobile.tracker;

import com.ixdenor.analytics.mobile.dfy.base.functional.OptionalValue;

/**
 * Supplies the object a proxy forwards its calls to, or nothing.
 */
interface DelegateProvider<T> {
    OptionalValue<T> get();
}
