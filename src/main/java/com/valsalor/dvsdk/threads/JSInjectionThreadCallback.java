package com.valsalor.dvsdk.threads;

import android.webkit.WebView;

import java.lang.ref.WeakReference;

/**
 * Class JSInjectionThreadCallback
 */
public interface JSInjectionThreadCallback {

    /**
     * Method tagInjectorFailed. Callback indicating JS Injection of tag has failed
     */
    void tagInjectorFailed(WeakReference<WebView> inspectedView);

    /**
     * Method tagInjectorSucceeded. Callback indicating JS Injection of tag has succeeded
     */
    void tagInjectorSucceeded(WeakReference<WebView> inspectedView, String impressionId);

    /**
     * Method tagInjectorFinishedAllInjections. Callback indicating all JS injections of tag have finished
     */
    void tagInjectorFinishedAllInjections(WeakReference<WebView> inspectedView);
}
