package com.ixdenor.analytics.mobile.tracker;

import android.webkit.ValueCallback;

class JsResultCallback implements ValueCallback {
    final JsInjector owner;

    JsResultCallback(JsInjector owner) {
        this.owner = owner;
    }

    /**
     * null, "null" or "false" (any case) counts as a failure. It retries only when the count is -1
     * or exactly 50, and always increments. "true" resets to -1 and injects again; other values
     * are ignored.
     */
    public void handleResult(String receivedValue) {
        // If we failed to get a result or received a false result, try again
        if ((receivedValue == null) || receivedValue.equalsIgnoreCase("null")
                || receivedValue.equalsIgnoreCase("false")) {
            if (owner.attemptCount == -1) {
                owner.retryInjection();
            } else if (owner.attemptCount == 50) {
                owner.retryInjection();
            }
            ++owner.attemptCount;
        }
        // A true result resets the attempt count and injects again
        else if (receivedValue.equalsIgnoreCase("true")) {
            owner.attemptCount = -1;
            owner.inject();
        } else {
            owner.debugSettings.isDebugEnabled();
        }
    }

    @Override
    public void onReceiveValue(Object value) {
        // The result must be a String or null; any other type throws here.
        handleResult((String) value);
    }
}
