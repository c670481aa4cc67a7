/*
 * Runnable that calls inject on its JsInjector and reports any exception to ExceptionHandler
 * instead of letting it escape the running thread.
 */
package com.ixdenor.analytics.mobile.tracker;

import com.ixdenor.analytics.mobile.dfy.base.exception.ExceptionHandler;

class ExecuteTask implements Runnable {
    final JsInjector owner;

    ExecuteTask(JsInjector owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            owner.inject();
        } catch (Exception ex) {
            ExceptionHandler.report(ex);
        }
    }
}
