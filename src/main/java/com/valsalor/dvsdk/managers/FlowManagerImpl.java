/*
 * Drives measurement of one ad through its lifecycle, while background threads report back through
 * the callback interfaces this class implements. load requests a visit, and start sends a measured
 * request with the ad's size and bucket totals, then polls every 100 ms for a WebView inside the
 * inspected view. Once a WebView is found, tag injection is scheduled at once in advertiser mode,
 * or in publisher mode after the next viewability check. A successful injection stores the
 * impression id and starts viewability polling. Three ScheduledFuture fields track the tasks on
 * three executors, stop cancels them, and hashId keys this ad in API manager calls.
 */
package com.valsalor.dvsdk.managers;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.LogLevel;
import com.valsalor.dvsdk.entities.ModeDefinition;
import com.valsalor.dvsdk.entities.Visit;
import com.valsalor.dvsdk.threads.JSInjectionThreadCallback;
import com.valsalor.dvsdk.threads.TagThread;
import com.valsalor.dvsdk.threads.ViewabilityThread;
import com.valsalor.dvsdk.threads.ViewabilityThreadCallback;
import com.valsalor.dvsdk.threads.WebViewSearcherCallback;
import com.valsalor.dvsdk.threads.WebViewSearcherThread;
import com.valsalor.dvsdk.utils.BucketsSelector;
import com.valsalor.dvsdk.utils.FlowStateDefinition;
import com.valsalor.dvsdk.utils.LayoutTraverserUtil;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

import java.lang.ref.WeakReference;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FlowManagerImpl implements FlowManager, VisitRequestCallback,
        JSInjectionThreadCallback, ViewabilityThreadCallback,
        WebViewSearcherCallback {

    private FlowStateDefinition status = FlowStateDefinition.adStoppedDef;
    protected final BootstrapData bootstrapData;
    /**
     * Identifies this ad to the API manager and in bucket sends; see the constructor for how it is
     * derived.
     */
    protected final int hashId;
    protected final String apiKey;
    protected final WeakReference<View> inspectedView;
    protected final WeakReference<Activity> currentActivity;
    protected final APIManager apiManager;
    /**
     * Not final because setViewabilityThreadandBucketsManager replaces it.
     */
    protected BucketsManager bucketsManager;
    protected final ScheduledThreadPoolExecutor viewabilityExecutor;
    protected final ScheduledThreadPoolExecutor tagInjectionExecutor;
    protected final ScheduledThreadPoolExecutor viewSearchExecutor;
    protected ViewabilityThread viewabilityThread;
    protected TagThread jsInjectionThread;
    protected WebViewSearcherThread webViewSearcherThread;
    /**
     * Null until scheduled. stop resets only this future to null, so viewability polling can be
     * started again afterwards, while the tag and search futures keep their cancelled values.
     */
    protected ScheduledFuture scheduledViewabilityThread;
    protected ScheduledFuture scheduledTagThread;
    protected ScheduledFuture scheduledViewSearchThread;
    /**
     * Null until viewSearchSucceeded stores the WebView that tag injection targets.
     */
    protected WeakReference<WebView> inspectedWebView;
    protected final LayoutTraverserUtil layoutTraverserUtil;
    protected final LogsDispatcher logsDispatcher;
    protected final String adId;
    protected final ErrorManager errorManager;
    protected final int webViewsFoundCount;
    protected final Context context;
    protected final LocationService locationService;

    /**
     * Public constructor.
     */
    public FlowManagerImpl(final Context context, final LocationService locationService,
                           final APIManager apiManager, final ViewabilityThread viewabilityThread,
                           final BucketsManager bucketsManager, final String apiKey, final BootstrapData bootstrapData,
                           final ScheduledThreadPoolExecutor viewabilityExecutorService,
                           final ScheduledThreadPoolExecutor tagInjectionExecutorService,
                           final ScheduledThreadPoolExecutor viewSearchExecutorService, final long initializedMs,
                           final WeakReference<View> inspectedView, final WeakReference<Activity> currentActivity,
                           final RequestUrlBuilder requestUrlBuilder, final BucketsSelector bucketsSelector,
                           final ViewabilityManager viewabilityManager, final LogsDispatcher logsDispatcher, final LayoutTraverserUtil layoutTraverserUtil,
                           final ErrorManager errorManager, final int webViewsFoundCount, final String adId) {

        this.apiKey = apiKey;
        this.bootstrapData = bootstrapData;
        this.inspectedView = inspectedView;
        this.currentActivity = currentActivity;
        this.apiManager = apiManager;
        this.bucketsManager = bucketsManager;
        this.viewabilityThread = viewabilityThread;
        this.adId = adId;
        // Derived here; the initializedMs argument is not used. It is adId.hashCode() when adId is
        // set, else the inspected view's hashCode, so the view must still be reachable when adId
        // is null.
        this.hashId = this.adId == null ? inspectedView.get().hashCode() : adId.hashCode();
        // Registers this object so the thread reports each finished check to
        // viewabilityCheckFinished.
        if(this.viewabilityThread != null) {
            this.viewabilityThread.setViewabilityThreadCallback(this);
        }
        this.webViewsFoundCount = webViewsFoundCount;
        this.viewabilityExecutor = viewabilityExecutorService;
        this.tagInjectionExecutor = tagInjectionExecutorService;
        this.layoutTraverserUtil = layoutTraverserUtil;
        this.logsDispatcher = logsDispatcher;
        this.errorManager = errorManager;
        this.viewSearchExecutor = viewSearchExecutorService;
        this.context = context;
        this.locationService = locationService;
    }

    @Override
    public void setViewabilityThreadandBucketsManager(ViewabilityThread viewabilityThread, BucketsManager bucketsManager) {
        // Only swaps references; a future already scheduled keeps running the previous thread.
        this.viewabilityThread = viewabilityThread;
        if(this.viewabilityThread != null) {
            this.viewabilityThread.setViewabilityThreadCallback(this);
        }
        this.bucketsManager = bucketsManager;
    }

    public BucketsManager getBucketsManager(){
        return this.bucketsManager;
    }

    @Override
    public void load() {
        this.status = FlowStateDefinition.adLoadedDef;
        // LocationService throttles this, so repeated loads within its refresh interval do not
        // query the location manager again.
        locationService.initLocationService(context, bootstrapData.getLocationMinimumRefreshTime());
        // inspectedWebView is still null here unless a view search has already succeeded. This
        // object is passed as the visit callback.
        apiManager.executeVisitRequest(apiKey, inspectedWebView, this.hashId,
                this.currentActivity, this, webViewsFoundCount);
    }

    @Override
    public void start(View adView, String trackingUrl) {
        this.status = FlowStateDefinition.adStartedDef;
        // Size comes from the inspected view while it is still reachable, otherwise from adView.
        // bucketsManager is dereferenced in both branches, so it must be set before start.
        if(inspectedView != null &&  inspectedView.get() !=  null) {
            apiManager.executeMeasuredRequest(hashId,  inspectedView.get().getWidth(),
                    inspectedView.get().getHeight(), trackingUrl, bucketsManager.getViewablePortraitAccumulation(),
                    bucketsManager.getViewableLandscapeAccumulation(), bucketsManager.getTotalPortraitAccumulation(),
                    bucketsManager.getTotalLandscapeAccumulation());
        }
        else if (adView != null){
            apiManager.executeMeasuredRequest(hashId,  adView.getWidth(),
                    adView.getHeight(), trackingUrl, bucketsManager.getViewablePortraitAccumulation(),
                    bucketsManager.getViewableLandscapeAccumulation(), bucketsManager.getTotalPortraitAccumulation(),
                    bucketsManager.getTotalLandscapeAccumulation());
        }
        else {
            // With neither view available, no measured request is made and no WebView search
            // begins.
            return;
        }
        // The search always starts from inspectedView, even when the size came from adView.
        startSearchWebView(inspectedView);
    }

    protected void startSearchWebView(final WeakReference<View> inspectedView) {
        webViewSearcherThread = new WebViewSearcherThread(inspectedView,
                this.layoutTraverserUtil, logsDispatcher, errorManager, this);

        // Runs immediately and then every 100 ms until viewSearchSucceeded or viewSearchFailed
        // cancels it.
        scheduledViewSearchThread = this.viewSearchExecutor.scheduleAtFixedRate(webViewSearcherThread, 0, 100, TimeUnit.MILLISECONDS);

    }

    @Override
    public void mute(String trackingUrl) {

    }

    @Override
    public void stop() {
        this.status = FlowStateDefinition.adStoppedDef;
        logsDispatcher.dispatchMessage("STOPPING FLOW MANAGER AND SENDING BUCKETS", LogLevel.DEBUG);
        stopInspectorsAndDeleteJSImpressionId();
    }

    @Override
    public void paused(final String trackingUrl) {
        // Only the status changes here; polling keeps running unless a subclass cancels it.
        this.status = FlowStateDefinition.adPausedDef;
    }

    @Override
    public void resumed(ViewabilityThread viewabilityThread) {
        // The argument is unused here; DisplayFlowManagerImpl uses it to reschedule polling.
        this.status = FlowStateDefinition.adStartedDef;
    }

    @Override
    public void firstQuartile(String trackingUrl) {

    }

    @Override
    public void midpoint(String trackingUrl) {

    }

    @Override
    public void thirdQuartile(String trackingUrl) {

    }

    @Override
    public void complete(String trackingUrl) {

    }

    @Override
    public void volumeChange() {

    }

    @Override
    public void durationChange() {

    }

    @Override
    public void linearChange() {

    }

    @Override
    public void adImpression() {

    }

    @Override
    public FlowStateDefinition getStatus() {
        return null;
    }

    private void startTagInspection() {
        logsDispatcher.dispatchMessage("startTagInspection ", LogLevel.DEBUG);
        // Each call builds a new TagThread and overwrites jsInjectionThread, so the thread that
        // later receives the visit is the most recent one.
        jsInjectionThread = new TagThread(this.bootstrapData, this.inspectedWebView, this, logsDispatcher, errorManager);
        // Retries injection every jsInterval ms until tagInjectorFailed or
        // tagInjectorFinishedAllInjections cancels the future.
        this.scheduledTagThread = this.tagInjectionExecutor.scheduleAtFixedRate(jsInjectionThread, 0, bootstrapData.getJsInterval(), TimeUnit.MILLISECONDS);
    }

    protected void startViewabilityInspection() {
        // The null check prevents a second schedule, for example when publisher mode already
        // started polling on load and tag injection then succeeds.
        if(this.scheduledViewabilityThread == null && viewabilityThread != null) {
            this.scheduledViewabilityThread = this.viewabilityExecutor.scheduleAtFixedRate(viewabilityThread, 0,
                    bootstrapData.getViewabilityInterval(), TimeUnit.MILLISECONDS);
        }
    }

    private void stopInspectorsAndDeleteJSImpressionId() {
        // The impression id is cleared only when viewability polling was running. The tag and
        // search futures are always cancelled.
        if(this.scheduledViewabilityThread != null) {
            this.scheduledViewabilityThread.cancel(true);
            this.scheduledViewabilityThread = null;

            //reset jsImpressionId
            apiManager.setJsImpressionId(null, null);
        }
        if(this.scheduledTagThread != null) {
            // The tag future is interrupted if it is running, while the search future below is
            // cancelled without interruption, so a pass in progress completes.
            this.scheduledTagThread.cancel(true);
        }
        if(this.scheduledViewSearchThread != null) {
            this.scheduledViewSearchThread.cancel(false);
        }
    }

    @Override
    public void tagInjectorSucceeded(final WeakReference<WebView>  webView, final String impressionId) {
        // Removes every single and double quote, not only the surrounding ones, so 'ab"c' becomes
        // abc.
        final String cleanedImpressionId = impressionId.replace("'", "").replace("\"", "");
        apiManager.setJsImpressionId(hashId, cleanedImpressionId);
        // Viewability polling starts once an impression id is stored, unless it was already
        // started elsewhere.
        startViewabilityInspection();
    }

    @Override
    public void tagInjectorFailed(final WeakReference<WebView>  webView) {
        //stop running the js injection retry
        if(this.scheduledTagThread != null) {
            this.scheduledTagThread.cancel(true);
        }
    }

    @Override
    public void tagInjectorFinishedAllInjections(final WeakReference<WebView>  webView) {
        //stop running the js injection retry
        if(this.scheduledTagThread != null) {
            this.scheduledTagThread.cancel(true);
        }
    }

    @Override
    public void visitRequestFinished(final Visit visit) {
        // Stores the visit under hashId; if no tag thread exists yet, only the API manager
        // receives it.
        apiManager.setVisit(hashId, visit);
        logsDispatcher.dispatchMessage("visitRequestFinished viewId " + hashId, LogLevel.DEBUG);
        if(jsInjectionThread != null) {
            jsInjectionThread.setVisit(visit);
        }
    }

    @Override
    public void visitRequestFailed(final String errorMessage) {
        // The failure message is sent as an error report, and nothing here retries the visit.
        apiManager.executeErrorRequest(errorMessage);
    }

    @Override
    public void viewabilityCheckFinished(final WeakReference<View> inspectedView) {

        // Runs after every viewability check, but only in publisher mode. The null check limits
        // tag injection to the first check after a WebView has been found.
        if(bootstrapData.getMode() == ModeDefinition.PublisherMode && this.inspectedWebView != null) {
            if(jsInjectionThread == null) {
                this.jsInjectionThread = new TagThread(bootstrapData, this.inspectedWebView, this, logsDispatcher, errorManager);
                startTagInspection();
            }
        }
    }

    @Override
    public void viewSearchSucceeded(final WeakReference<WebView> inspectedWebView) {
        logsDispatcher.dispatchMessage("viewSearchSucceeded", LogLevel.DEBUG);
        // The found WebView becomes the injection target. In advertiser mode injection starts
        // at once. In every mode the search then stops.
        this.inspectedWebView = inspectedWebView;
        if(bootstrapData.getMode() == ModeDefinition.AdvertiserMode ) {
            startTagInspection();
        }

        if(this.scheduledViewSearchThread != null) {
            this.scheduledViewSearchThread.cancel(false);
        }
    }

    @Override
    public void viewSearchFailed() {
        // A failed search is not rescheduled here. inspectedWebView stays null, so no tag
        // injection follows.
        if(this.scheduledViewSearchThread != null) {
            this.scheduledViewSearchThread.cancel(false);
        }
    }
}
