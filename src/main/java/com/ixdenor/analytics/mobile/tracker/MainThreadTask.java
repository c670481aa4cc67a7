/*
 * Posted by MainLoopPoster to the main looper; it calls checkInjection on that poster's JsInjector
 * and reports any exception instead of rethrowing it.
 */
package com.ixdenor.analytics.mobile.tracker;

import com.ixdenor.analytics.mobile.dfy.base.exception.ExceptionHandler;

class MainThreadTask implements Runnable {
    final MainLoopPoster owner;

    MainThreadTask(MainLoopPoster owner) {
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
