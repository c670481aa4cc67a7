package com.valsalor.dvsdk.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.valsalor.dvsdk.LoggerMode;
import com.valsalor.dvsdk.entities.Log;
import com.valsalor.dvsdk.entities.LogLevel;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Implements the {@link LogsDispatcher}
 */
public class LogsDispatcherImpl implements LogsDispatcher
{

    /**
     * Used only to get the LocalBroadcastManager, so every notification stays inside this process.
     */
    private Context context;
    /**
     * Null until setLoggerMode is called. Until then the DEBUG-mode branch in dispatchMessage
     * never runs.
     */
    private LoggerMode loggerMode;

    /**
     * Extra keys that receivers read back. Renaming one silently breaks every listener that uses
     * it.
     */
    public static final String EXTRA_PARAM_ADVIEW = "adview";
    public static final String EXTRA_PARAM_PCT = "pct";
    public static final String EXTRA_PARAM_MILLISECONDS = "milliseconds";
    public static final String EXTRA_PARAM_BUCKETS = "buckets";
    public static final String EXTRA_PARAM_LOG = "log";


    /**
     * Public constructor
     * @param context - the current context.
     */
    public LogsDispatcherImpl(Context context)
    {
        this.context = context;
    }

    @Override
    public void setLoggerMode(LoggerMode loggerMode)
    {
        this.loggerMode = loggerMode;
    }


    @Override
    public void dispatchViewabilityChangedNotification(float pct, int adViewObjectId)
    {
        // Prepare the intent which is broadcast locally
        Intent intent = new Intent("VIEWABILITY_PCT_CHANGED_NOTIFICATION");
        intent.putExtra(EXTRA_PARAM_PCT, pct);
        intent.putExtra(EXTRA_PARAM_ADVIEW, adViewObjectId);
        // Delivered only to receivers registered for this action in this process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

    }


    @Override
    public void dispatchViewabilityStateChangedNotification(long milliseconds, int adViewObjectId)
    {

        // Prepare the intent which is broadcast locally
        Intent intent = new Intent("VIEWABILITY_STATE_CHANGED_NOTIFICATION");
        intent.putExtra(EXTRA_PARAM_MILLISECONDS, milliseconds);
        intent.putExtra(EXTRA_PARAM_ADVIEW, adViewObjectId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void dispatchBucketsEvent(long[] buckets, int adViewObjectId)
    {
        // Prepare the intent which is broadcast locally
        Intent intent = new Intent("BUCKETS_ARRAY_CHANGED_NOTIFICATION");
        // Stored as a long[] extra, so receivers must read it with getLongArrayExtra.
        intent.putExtra(EXTRA_PARAM_BUCKETS, buckets);
        intent.putExtra(EXTRA_PARAM_ADVIEW, adViewObjectId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

    }

    /**
     * logLevel must not be null, because ordinal() is called on it on every path.
     */
    @Override
    public void dispatchMessage(String message, LogLevel logLevel)
    {

        // Check if the logs are in Debug mode
        if (LoggerMode.DEBUG == loggerMode)
        {
            // Check if the log level is debug
            if (logLevel.ordinal() <= LogLevel.DEBUG.ordinal())
            {

                // Post an empty Runnable to the main thread
                Handler notificationHandler = new Handler(Looper.getMainLooper());
                notificationHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {

                    }
                });
            } else
            {

                // Post an empty Runnable to the main thread
                Handler notificationHandler = new Handler(Looper.getMainLooper());
                notificationHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {

                    }
                });
            }

        }


        // Only levels declared before DEBUG in LogLevel are broadcast. DEBUG and every later level
        // stop here whatever the loggerMode is.
        if (logLevel.ordinal() < LogLevel.DEBUG.ordinal())
        {
            // Get the current time from the system
            SimpleDateFormat formatter = new SimpleDateFormat("mm-ss_SSS");
            // The pattern keeps only minutes, seconds and milliseconds. For example, 7 min 42 s 15
            // ms formats as "07-42_015", so the same stamp comes back every hour.
            Date date = new Date();
            String time = formatter.format(date);

            // Creates a log entity from the given data
            Log currentLog = new Log(message, logLevel, time);

            // Prepare the intent which is triggered
            Intent intent = new Intent("MESSAGE_SENT_NOTIFICATION");
            // This putExtra overload needs Log to be Parcelable or Serializable. Receivers read it
            // back under EXTRA_PARAM_LOG.
            intent.putExtra(EXTRA_PARAM_LOG, currentLog);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }


}
