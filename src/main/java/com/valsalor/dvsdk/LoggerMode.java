package com.valsalor.dvsdk;

/**
 * Verbosity of the SDK logger, set through DVSDKServiceImpl.setLoggerMode.
 */
public enum LoggerMode {
    DEBUG,
    RELEASE
}
