package com.valsalor.dvsdk.utils;

import com.valsalor.dvsdk.LoggerMode;
import com.valsalor.dvsdk.entities.LogLevel;

/**
 * An interface that defines the object that receives logs from the SDK and notifies external
 * objects through broadcast.
 */
public interface LogsDispatcher
{

    /**
     * Sets the current mode of the logs.
     * @param loggerMode the log mode.
     */
    void setLoggerMode(LoggerMode loggerMode);

    /**
     * Notifies the inner log listeners.
     * @param pct the pct value of the viewability.
     * @param adViewId the id name of the ground ad.
     */
    void dispatchViewabilityChangedNotification(float pct, int adViewId);

    /**
     * Notifies the inner log listeners.
     * @param milliseconds the number of millisecond until viewability.
     * @param adViewId the id name of the ground ad.
     */
    void dispatchViewabilityStateChangedNotification(long milliseconds, int adViewId);

    /**
     * Notifies the inner log listeners.
     * @param buckets an array of all the viewabilities time
     * @param adViewId the id name of the ground ad.
     */
    void dispatchBucketsEvent(long[] buckets, int adViewId);

    /**
     * Notifies the inner log listeners.
     * @param msg -- the log message.
     * @param level -- the log level.
     */
    void dispatchMessage(String msg, LogLevel level);
}
