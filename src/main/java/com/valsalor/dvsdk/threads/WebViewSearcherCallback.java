package com.valsalor.dvsdk.threads;

import android.webkit.WebView;

import java.lang.ref.WeakReference;

/**
 * Outcome of the search for a WebView inside an ad view.
 */
public interface WebViewSearcherCallback {

    void viewSearchSucceeded(WeakReference<WebView> webView);

    void viewSearchFailed();
}
