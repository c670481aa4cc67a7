package com.valsalor.dvsdk.managers;

/**
 * Receives exceptions caught inside the SDK threads.
 */
public interface ErrorManager {

    void handleError(Exception e);
}
