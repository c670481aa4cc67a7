/*
 * Reports how the bootstrap request ended: the parsed data on success, or a text cause on failure.
 */
package com.valsalor.dvsdk.managers;

import com.valsalor.dvsdk.entities.BootstrapData;

/**
 * Outcome of the bootstrap request.
 */
public interface BootstrapRequestCallback {

    void bootstrapRequestFinished(BootstrapData data);

    void bootstrapRequestFailed(String cause);
}
