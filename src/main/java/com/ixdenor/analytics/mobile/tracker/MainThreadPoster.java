/*
 * Runnable that posts a MainThreadPostedTask, built around this poster, to the main looper. Any
 * exception from creating the handler or posting is reported.
 */
package com.ixdenor.analytics.mobile.tracker;

import android.os.Handler;
import android.os.Looper;

import com.ixdenor.analytics.mobile.dfy.base.exception.ExceptionHandler;

class MainThreadPoster implements Runnable {
    final JsInjector owner;

    MainThreadPoster(JsInjector owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            new Handler(Looper.getMainLooper()).post(new MainThreadPostedTask(this));
        } catch (Exception exception) {
            ExceptionHandler.report(exception);
        }
    }
}
