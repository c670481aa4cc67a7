/*
 * Logs, then closes the tracker's session and sets it to null. Any exception, including a
 * NullPointerException when the session is already null, is reported rather than thrown.
 */
package com.ixdenor.analytics.mobile.tracker;

import com.ixdenor.analytics.mobile.dfy.base.exception.ExceptionHandler;

class ShutdownTask implements Runnable {
    final BaseVideoTracker tracker;

    ShutdownTask(BaseVideoTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        try {
            tracker.log("Shutting down.");
            (tracker).session.close();
            (tracker).session = null;
        } catch (Exception exception) {
            ExceptionHandler.report(exception);
        }
    }
}
