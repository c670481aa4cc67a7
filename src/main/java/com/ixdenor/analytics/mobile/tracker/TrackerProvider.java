package com.ixdenor.analytics.mobile.tracker;

import com.ixdenor.analytics.mobile.dfy.base.functional.OptionalValue;

/**
 * Builds a new ImaVideoAdTracker on each get from its TrackerSupplier's partner code, listener and
 * debug settings, and wraps it with OptionalValue.of.
 */
class TrackerProvider implements DelegateProvider<VideoAdTracker> {
    final TrackerSupplier factory;

    TrackerProvider(TrackerSupplier factory) {
        this.factory = factory;
    }

    @Override
    public OptionalValue<VideoAdTracker> get() {
        return OptionalValue.of(
                new ImaVideoAdTracker(factory.partnerCode, factory.listener, factory.options));
    }
}
