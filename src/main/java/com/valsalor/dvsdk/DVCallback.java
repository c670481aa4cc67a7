package com.valsalor.dvsdk;

/**
 * Callback the client hands to DVSDK.adLoaded. The SDK keeps the latest one.
 */
public interface DVCallback {
}
