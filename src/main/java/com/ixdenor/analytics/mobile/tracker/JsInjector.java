package com.ixdenor.analytics.mobile.tracker;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Puts a tracker's JavaScript bridge into the ad's WebView and hands the bridge the event JSON.
 * The page is asked whether the bridge callback exists (checkInjection, answered in
 * JsResultCallback). On the first "no" the bridge script is evaluated and the check repeats every
 * 200 ms from a timer thread; after 50 more "no"s the script is evaluated again and the check slows
 * to once a second. On "yes" the checks stop and queued events are delivered (inject). All WebView
 * calls run on the main thread.
 */
class JsInjector {
    private static final ScheduledExecutorService TIMER =
            Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    final Thread thread = new Thread(r, "IxdenorJsInjector");
                    thread.setDaemon(true);
                    return thread;
                }
            });

    /** -1 until the first failed check, then the number of failed checks. */
    int attemptCount = -1;
    final DebugSettings debugSettings;
    private final WeakReference<WebView> webViewRef;
    private final JsBridgeInfo bridgeInfo;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<String> pendingEvents = new ArrayList<String>();
    private ScheduledFuture<?> checkTimer;
    private volatile boolean injected;
    private volatile boolean closed;

    JsInjector(WebView webView, JsBridgeInfo bridgeInfo, DebugSettings debugSettings) {
        this.webViewRef = new WeakReference<WebView>(webView);
        this.bridgeInfo = bridgeInfo;
        this.debugSettings = debugSettings;
    }

    /** Runs the first check on the main thread, from any thread. */
    void start() {
        new MainThreadPoster(this).run();
    }

    /** Queues an event for the bridge; once the bridge is there it is delivered at once. */
    void send(String eventJson) {
        synchronized (pendingEvents) {
            pendingEvents.add(eventJson);
        }
        if (injected) {
            mainHandler.post(new ExecuteTask(this));
        }
    }

    void checkInjection() {
        final WebView webView = webViewRef.get();
        if (closed || webView == null) {
            cancelCheckTimer();
            return;
        }
        webView.evaluateJavascript("typeof window." + bridgeInfo.getCallbackName() + " === 'function'",
                new JsResultCallback(this));
    }

    void retryInjection() {
        final WebView webView = webViewRef.get();
        if (closed || webView == null) {
            return;
        }
        webView.evaluateJavascript(bridgeInfo.getScript(), null);
        cancelCheckTimer();
        final long period = attemptCount < 50 ? 200 : 1000;
        checkTimer = TIMER.scheduleWithFixedDelay(new MainLoopPoster(this), period, period,
                TimeUnit.MILLISECONDS);
    }

    void inject() {
        final WebView webView = webViewRef.get();
        if (closed || webView == null) {
            return;
        }
        injected = true;
        cancelCheckTimer();
        final List<String> events;
        synchronized (pendingEvents) {
            events = new ArrayList<String>(pendingEvents);
            pendingEvents.clear();
        }
        for (String event : events) {
            webView.evaluateJavascript("window." + bridgeInfo.getCallbackName() + "(" + event + ");", null);
        }
    }

    /** Stops the checks and drops what is still queued. */
    void close() {
        closed = true;
        cancelCheckTimer();
        synchronized (pendingEvents) {
            pendingEvents.clear();
        }
    }

    private void cancelCheckTimer() {
        if (checkTimer != null) {
            checkTimer.cancel(false);
            checkTimer = null;
        }
    }
}
