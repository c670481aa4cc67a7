/*
 * Injects JsBridgeInfo's script into a WebView and clears the bridge; inject returns a boolean.
 */
package com.ixdenor.analytics.mobile.tracker;

import android.webkit.WebView;

interface WebTrackerBridge {
    boolean inject(WebView webView, JsBridgeInfo info);

    void clear();
}
