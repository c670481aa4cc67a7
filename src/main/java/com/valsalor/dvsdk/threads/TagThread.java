/*
 * Injects the bootstrap script and the measurement calls into one WebView and reports the outcome
 * through JSInjectionThreadCallback. Each call to run makes one pass. On API 19 and later it fires
 * the SDK-rendered call, evaluates the bootstrap script until a valid impression id comes back,
 * then adds the companion id, and once all three flags are set it reports that all injections
 * finished. Below API 19 it instead loads one combined script through loadUrl. The flags and the
 * retry counter live in fields, so later calls to run skip steps already done. setVisit must be
 * called first, since every injection except the bootstrap script needs the visit's impression id.
 */
package com.valsalor.dvsdk.threads;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.LogLevel;
import com.valsalor.dvsdk.entities.Visit;
import com.valsalor.dvsdk.managers.ErrorManager;
import com.valsalor.dvsdk.utils.LogsDispatcher;

import java.lang.ref.WeakReference;

/**
 * Class TagThread
 */
public class TagThread extends Thread {

    /**
     * Set to true in the evaluateJavascript callback on the main thread and read by run on this
     * thread, hence volatile; it gates the companion-id step.
     */
    private volatile boolean didInjectBootstrapJs;
    /**
     * Both of these are set on the calling thread before the script is posted, so a step counts as
     * done even before the WebView has evaluated it.
     */
    private boolean didInjectSDKRendered;
    private boolean didInjectSDKCompanionId;
    /**
     * Counts invalid bootstrap responses since the last valid one, and run reports failure once it
     * reaches the bootstrap data's retry count. Example: with a retry count of 3, three responses
     * of -1 make the next pass call tagInjectorFailed.
     */
    private volatile int jsRetryCounter;
    private final BootstrapData bootstrapData;
    private final WeakReference<WebView> inspectedView;
    private final JSInjectionThreadCallback jsInjectionThreadCallback;
    private final ErrorManager errorManager;
    private final LogsDispatcher logsDispatcher;
    private Visit visit;

    public TagThread(BootstrapData bootstrapData,
                     WeakReference<WebView> inspectedView,
                     JSInjectionThreadCallback jsInjectionThreadCallback,
                     LogsDispatcher logsDispatcher,
                     ErrorManager errorManager) {
        this.bootstrapData = bootstrapData;
        this.inspectedView = inspectedView;
        this.jsInjectionThreadCallback = jsInjectionThreadCallback;
        this.errorManager = errorManager;
        jsRetryCounter = 0;
        this.logsDispatcher = logsDispatcher;
    }

    @Override
    public void run() {
        try {
            // A missing reference or a collected WebView fails at once, without touching the retry
            // counter.
            if (inspectedView == null || inspectedView.get() == null) {

                logsDispatcher.dispatchMessage("inspectedView == null, aborting js inspection", LogLevel.ERROR);

                jsInjectionThreadCallback.tagInjectorFailed(inspectedView);

            } else if (jsRetryCounter < bootstrapData.getJsRetryCount()) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) // Since API 19 (KitKat)
                {

                    if (!didInjectSDKRendered) {
                        injectSDKRendered(inspectedView.get());
                    }

                    if (!didInjectBootstrapJs) {
                        injectBootstrapJs(inspectedView.get());
                    }

                    // if we already injected bootstrap JS, we can inject sdkCompanionId
                    if (didInjectBootstrapJs && !didInjectSDKCompanionId) {
                        injectSDKCompanionIdToJs(inspectedView.get());
                    }

                    // allow impression and bootstrap methods to complete and invoke the next step in the timer
                    if (didInjectSDKRendered && didInjectBootstrapJs && didInjectSDKCompanionId) {

                        // Without a visit, neither the rendered step nor the companion step runs,
                        // so this point is not reached and the finished callback is not sent.
                        if (jsInjectionThreadCallback != null) {
                            jsInjectionThreadCallback.tagInjectorFinishedAllInjections(inspectedView);
                        }
                    }
                } else {
                    // Below API 19 evaluateJavascript is unavailable, so the whole sequence is
                    // sent in one loadUrl call and no flag or retry count changes.
                    injectBlindBootstrapDataWithVisitImpressionId(inspectedView.get());
                }
            } else {
                // Reached once jsRetryCounter is no longer below the configured retry count.
                jsInjectionThreadCallback.tagInjectorFailed(inspectedView);
            }
        } catch (Exception e) {
            // Any exception from a pass, including one thrown by a callback, goes to the error
            // manager instead of escaping run.
            errorManager.handleError(e);
        }
    }

    /**
     * Joins the bootstrap response, the SDK-rendered call and the companion-id call into one
     * string separated by "; " and loads it on the main thread. The {SDKImpId} and
     * {tpsServerAddress} placeholders are replaced by quoted values, so an impression id abc
     * appears as 'abc' in the script. With no visit set, nothing is sent.
     */
    private void injectBlindBootstrapDataWithVisitImpressionId(final WebView webView) {
        if (visit != null) {
            String fireSDKRenderedJs = bootstrapData.getBootstrapDataJsApiFunctions().getFireSdkRenderedFunction().replace("{SDKImpId}", "'" + visit.getImpressionId() + "'").replace("{tpsServerAddress}", "'" + bootstrapData.getTpsDnsName() + "'");
            String addSDKCompanionIdJs = bootstrapData.getBootstrapDataJsApiFunctions().getAddCompanionIdFunction().replace("{SDKImpId}", "'" + visit.getImpressionId() + "'");
            final String bootstrapJsApiWithFireSDKRenderedAndAddSDKCompanionIdJs = bootstrapData.getJsResponse().concat("; ").concat(fireSDKRenderedJs).concat("; ").concat(addSDKCompanionIdJs);

            logsDispatcher.dispatchMessage("blind Bootstrap URL = " + bootstrapJsApiWithFireSDKRenderedAndAddSDKCompanionIdJs, LogLevel.DEBUG);

            // WebView methods must be called on the UI thread, so the load is posted to the main
            // looper rather than run here.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    webView.loadUrl(bootstrapJsApiWithFireSDKRenderedAndAddSDKCompanionIdJs);
                }
            });
        }
    }

    /**
     * The impression-id getter is appended last, so its value is the evaluation result. That
     * response is what gets passed on as impressionId.
     */
    private void injectBootstrapJs(final WebView webView) {
        // Example: a bootstrap response S and a getter G are sent as "S G", joined by a single
        // space.
        final String jsToInject = bootstrapData.getJsResponse()
                .concat(" ")
                .concat(bootstrapData.getBootstrapDataJsApiFunctions().getGetImpressionIdFunction());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) // Since API 19 (KitKat)
                {
                    webView.evaluateJavascript(jsToInject, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String response) {

                            //if the response is valid, no need to retry further
                            if (isValidJSResponse(response) && !didInjectBootstrapJs) {
                                // The !didInjectBootstrapJs test keeps tagInjectorSucceeded to one
                                // call when several passes posted the script before the first
                                // answer arrived.
                                jsRetryCounter = 0;
                                didInjectBootstrapJs = true;
                                logsDispatcher.dispatchMessage("injectBootstrapJs response: " + response, LogLevel.DEBUG);
                                if (jsInjectionThreadCallback != null) {
                                    jsInjectionThreadCallback.tagInjectorSucceeded(inspectedView, response);
                                }
                            } else if (!isValidJSResponse(response)) {
                                // Each null, empty or -1 answer uses up one retry.
                                jsRetryCounter++;
                            }
                        }
                    });
                }
            }
        });
    }

    private void injectSDKCompanionIdToJs(final WebView webView) {
        // Guarded by its own flag as well as by run's check, so a call with no visit leaves the
        // flag false and the step is tried again on the next pass.
        if (visit != null && !didInjectSDKCompanionId) {
            didInjectSDKCompanionId = true;
            final String jsToInject = bootstrapData.getBootstrapDataJsApiFunctions().getAddCompanionIdFunction().replace("{SDKImpId}", "'" + visit.getImpressionId() + "'");
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) // Since API 19 (KitKat)
                    {
                        webView.evaluateJavascript(jsToInject, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String response) {
                                // The evaluation result is ignored; only the script that was sent
                                // is logged.
                                logsDispatcher.dispatchMessage("injectSDKCompanionIdToJs request: " + jsToInject, LogLevel.DEBUG);
                            }
                        });
                    }
                }
            });
        }
    }

    private void injectSDKRendered(final WebView webView) {
        if (visit != null && !didInjectSDKRendered) {
            didInjectSDKRendered = true;
            // The rendered call takes both the quoted impression id and the quoted getTpsDnsName
            // value from the bootstrap data.
            final String jsToInject = bootstrapData.getBootstrapDataJsApiFunctions().getFireSdkRenderedFunction().replace("{SDKImpId}", "'" + visit.getImpressionId() + "'").replace("{tpsServerAddress}", "'" + bootstrapData.getTpsDnsName() + "'");

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) // Since API 19 (KitKat)
                    {
                        webView.evaluateJavascript(jsToInject, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String response) {
                                logsDispatcher.dispatchMessage("injectSDKRendered request: " + jsToInject, LogLevel.DEBUG);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Method isValidJSResponse. Method checks if the requested JS has completed AND responded.
     *
     * @return boolean - If response received is not empty and not "-1".
     */
    private boolean isValidJSResponse(String response) {
        return response != null && !response.isEmpty() && !response.equalsIgnoreCase("-1");
    }

    /**
     * Must be set before the passes that need the impression id; replacing it later affects only
     * steps not yet done.
     */
    public void setVisit(Visit visit) {
        this.visit = visit;
    }
}
