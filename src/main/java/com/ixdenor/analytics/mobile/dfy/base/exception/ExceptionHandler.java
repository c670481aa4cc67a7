package com.ixdenor.analytics.mobile.dfy.base.exception;

import android.util.Log;

/**
 * Reports exceptions the tracker catches, so that none reaches the host app; they are logged.
 */
public final class ExceptionHandler {
    private static final String TAG = "IxdenorTracker";

    private ExceptionHandler() {
    }

    public static void report(Exception exception) {
        Log.w(TAG, "Caught exception: " + exception, exception);
    }
}
