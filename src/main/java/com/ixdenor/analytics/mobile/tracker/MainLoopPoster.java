/*
 * Runnable that can be run from any thread and moves the check to the main thread. It wraps itself
 * in a MainThreadTask, which then calls its JsInjector's checkInjection. Failures to post are
 * reported rather than thrown.
 */
package com.ixdenor.analytics.mobile.tracker;

import android.os.Handler;
import android.os.Looper;

import com.ixdenor.analytics.mobile.dfy.base.exception.ExceptionHandler;

/**
 * Posts a {@link MainThreadTask} to the main event loop.
 */
class MainLoopPoster implements Runnable {
    /**
     * Reached by MainThreadTask through owner.owner.
     */
    final JsInjector owner;

    MainLoopPoster(JsInjector owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            // A new Handler on the main looper is created for each run.
            new Handler(Looper.getMainLooper()).post(new MainThreadTask(this));
        } catch (Exception exception) {
            ExceptionHandler.report(exception);
        }
    }
}
