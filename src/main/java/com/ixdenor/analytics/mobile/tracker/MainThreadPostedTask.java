package com.ixdenor.analytics.mobile.tracker;

import com.ixdenor.analytics.mobile.dfy.base.exception.ExceptionHandler;

/**
 * Mirror of MainThreadTask for MainThreadPoster: runs the injector's check on the main thread;
 * exceptions are reported.
 */
class MainThreadPostedTask implements Runnable {
    final MainThreadPoster owner;

    MainThreadPostedTask(MainThreadPoster owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            owner.owner.checkInjection();
        } catch (Exception ex) {
            ExceptionHandler.report(ex);
        }
    }
}
