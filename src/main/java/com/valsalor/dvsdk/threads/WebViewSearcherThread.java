/*
 * Looks for WebViews inside the inspected view and reports each one through
 * WebViewSearcherCallback. Each call to run is one attempt, and after 20 attempts further calls
 * only report failure.
 */
package com.valsalor.dvsdk.threads;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.valsalor.dvsdk.managers.ErrorManager;
import com.valsalor.dvsdk.utils.LayoutTraverserUtil;
import com.valsalor.dvsdk.utils.LayoutTraverserUtilImpl;
import com.valsalor.dvsdk.utils.LogsDispatcher;

import java.lang.ref.WeakReference;

/**
 * Class WebViewSearcherThread
 */
public class WebViewSearcherThread extends Thread {
    private static final int MAX_TRY_NUMBER = 20;
    private int tryCounter;
    private final LayoutTraverserUtil layoutTraverserUtil;
    private final WeakReference<View> inspectedView;
    private final WebViewSearcherCallback webViewSearcherCallback;

    public WebViewSearcherThread(WeakReference<View> inspectedView,
                                 LayoutTraverserUtil layoutTraverserUtil,
                                 LogsDispatcher logsDispatcher,
                                 ErrorManager errorManager,
                                 WebViewSearcherCallback callback) {
        this.tryCounter = 0;
        this.inspectedView = inspectedView;
        this.layoutTraverserUtil = layoutTraverserUtil;
        this.webViewSearcherCallback = callback;

    }

    @Override
    public void run() {
        // tryCounter runs from 0 to 19 over the first 20 attempts, so the 21st call and every
        // later one reports failure without searching.
        if (tryCounter >= MAX_TRY_NUMBER) {
            if (webViewSearcherCallback != null) {
                webViewSearcherCallback.viewSearchFailed();
            }
            return;
        }
        try {
            asynchronousInspectedViewToFindWebView(inspectedView);
        } finally {
            // Counting in finally means an attempt that throws still uses up a try, though the
            // exception itself still leaves run.
            tryCounter++;
        }

    }

    private void asynchronousInspectedViewToFindWebView(final WeakReference<View> inspectedView) {
        // If the view was collected or is not a ViewGroup, the attempt finds nothing and no
        // callback is made.
        if (inspectedView.get() instanceof ViewGroup) {
            layoutTraverserUtil.traverse((ViewGroup) inspectedView.get(), new LayoutTraverserUtilImpl.LayoutTraverserProcessor() {
                @Override
                public void process(View view) {
                    // Success is reported for every WebView in the subtree, so one attempt can
                    // call viewSearchSucceeded several times and later attempts report the same
                    // WebViews again.
                    if (view instanceof WebView) {
                        WeakReference<WebView> webview = new WeakReference<WebView>((WebView) view);
                        if (webViewSearcherCallback != null) {
                            webViewSearcherCallback.viewSearchSucceeded(webview);
                        }
                    }
                }
            });
        }
    }
}
