/*
 * Supplies a script and a callback name as strings, for injection into a web view.
 */
package com.ixdenor.analytics.mobile.tracker;

public interface JsBridgeInfo {
    String getScript();
    String getCallbackName();
}
