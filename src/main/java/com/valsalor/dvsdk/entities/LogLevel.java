package com.valsalor.dvsdk.entities;

/**
 * Level of an SDK log message. The order matters: levels before DEBUG are broadcast as Log.
 */
public enum LogLevel {
    VERBOSE,
    DEBUG,
    INFO,
    ERROR
}
