package com.ixdenor.analytics.mobile.tracker;

/**
 * Names the interface a proxy implements.
 */
interface ProxyInterfaceInfo<T> {
    Class<T> getTargetClass();
}
