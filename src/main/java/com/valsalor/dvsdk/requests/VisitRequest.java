/*
 * Builds the visit record, which unlike the other requests carries a finished URL. It gathers the
 * WebView's current URL and JavaScript setting, the activity's class name, the number of web views
 * found and the location, then passes them to RequestUrlBuilder.buildVisitUrl. The WebView and
 * activity are held through weak references, so either may be gone when prepareRequestData runs,
 * and then default values are used. The WebView is read on the main thread while the calling
 * thread waits for it.
 */
package com.valsalor.dvsdk.requests;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;

/**
 * Request for visit call
 */
public class VisitRequest extends BaseRequest {

    private final WeakReference<WebView> weakWebViewWrapper;
    private final String apiKey;
    private final WeakReference<Activity> activity;
    private final int webViewsFoundCount;

    public VisitRequest(Context context,
                        Integer requestId,
                        BootstrapData bootstrapData,
                        String apiKey,
                        WeakReference<WebView> webViewWrapper,
                        WeakReference<Activity> activity,
                        RequestUrlBuilder requestUrlBuilder,
                        int webViewsFoundCount) {
        super(context);
        this.requestId = requestId;
        this.activity = activity;
        this.bootstrapData = bootstrapData;
        this.apiKey = apiKey;
        this.weakWebViewWrapper = webViewWrapper;
        this.requestUrlBuilder = requestUrlBuilder;
        this.webViewsFoundCount = webViewsFoundCount;
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.VisitRequest;
    }

    @Override
    public RequestData prepareRequestData() {

        RequestData requestData = new RequestData();

        // One-element arrays let the anonymous Runnable write its results back, since it can
        // capture only effectively final locals. The defaults are an empty URL and JavaScript off.
        final String[] webViewUrl = {""};
        final boolean[] javascriptEnabled = new boolean[1];
        if (weakWebViewWrapper != null && weakWebViewWrapper.get() != null) {
            // WebView state may only be read on the main thread
            final Handler webViewHandler = new Handler(context.getMainLooper());
            final CountDownLatch latch = new CountDownLatch(1);
            Runnable readWebView = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Checked again because the WebView may be collected between the outer
                        // check and the main thread running this.
                        WebView webView = weakWebViewWrapper.get();
                        if (webView != null) {
                            // getUrl can return null, for example before any page loads, so the
                            // stored URL may be null rather than empty.
                            webViewUrl[0] = webView.getUrl();
                            javascriptEnabled[0] = webView.getSettings().getJavaScriptEnabled();
                        }
                    } finally {
                        // Placed in finally so the waiting thread is released even if reading the
                        // WebView throws.
                        latch.countDown();
                    }
                }
            };
            // Already on the main thread, so run inline: posting and then waiting would block the
            // only thread able to run the task.
            if (Looper.myLooper() == context.getMainLooper()) {
                readWebView.run();
            } else if (webViewHandler.post(readWebView)) {
                try {
                    // Returning from await also makes the values written on the main thread
                    // visible to this thread.
                    latch.await();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and continues with whatever was read so far,
                    // possibly the defaults.
                    Thread.currentThread().interrupt();
                }
            }
        }
        // Must run before buildVisitUrl below, which reads longitude and latitude back from
        // requestData.
        addLocationData(requestData);

        String activityName = null;
        // If the activity reference is missing or cleared, the name stays null and is passed on as
        // null.
        if (activity != null && activity.get() != null) {
            activityName = activity.get().getLocalClassName();
        }

        requestData.setRequestUrl(requestUrlBuilder.buildVisitUrl(apiKey,
                webViewUrl[0],
                activityName,
                webViewsFoundCount,
                javascriptEnabled[0],
                requestData.getLongitude(),
                requestData.getLatitude()));

        requestData.setApiKey(apiKey);
        requestData.setWebViewUrl(webViewUrl[0]);
        requestData.setMainWindowName(activityName);
        requestData.setViewsFoundCount(webViewsFoundCount);
        requestData.setJavaScriptEnabled(javascriptEnabled[0]);

        requestData.setViewId(viewId);
        requestData.setRequestId(requestId);
        requestData.setRequestStatus(RequestData.RequestStatus.NotSent);
        requestData.setRequestType(RequestType.VisitRequest);
        // Every visit record gets this fixed impression id.
        requestData.setImpressionId("visit");

        return requestData;
    }
}
