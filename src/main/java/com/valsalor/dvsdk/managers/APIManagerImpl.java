/*
 * Builds each SDK request object, numbers it from one shared counter and hands it to the
 * RequestManager. One instance holds the state every request reads: bootstrap data, the current
 * visit, the JavaScript impression id and the elapsed time captured at the visit request.
 * measuredMilliseconds stays zero until executeVisitRequest runs, so measured, viewed, bucket and
 * error requests made before that carry zero. setVisit and setJsImpressionId can each queue a sync
 * request when the other value is already present, so the order in which the two arrive does not
 * matter.
 */
package com.valsalor.dvsdk.managers;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.LogLevel;
import com.valsalor.dvsdk.entities.Visit;
import com.valsalor.dvsdk.requests.BootstrapRequest;
import com.valsalor.dvsdk.requests.DisplayBucketsRequest;
import com.valsalor.dvsdk.requests.ErrorRequest;
import com.valsalor.dvsdk.requests.MeasuredRequest;
import com.valsalor.dvsdk.requests.MuteRequest;
import com.valsalor.dvsdk.requests.PauseRequest;
import com.valsalor.dvsdk.requests.SyncRequest;
import com.valsalor.dvsdk.requests.VideoBucketsRequest;
import com.valsalor.dvsdk.requests.VideoRequest;
import com.valsalor.dvsdk.requests.ViewedRequest;
import com.valsalor.dvsdk.requests.VisitRequest;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

import java.lang.ref.WeakReference;
import java.util.Dictionary;

public class APIManagerImpl implements APIManager {

    private final Context context;
    private BootstrapData bootstrapData;
    private Visit visit;
    /**
     * Last id given to setJsImpressionId. A new id is compared to it case-insensitively so repeats
     * are dropped.
     */
    private String jsImpressionId;
    /**
     * Next request id. Each execute method and each sync takes the current value and then
     * increments it, so ids run 1, 2, 3 in creation order.
     */
    private Integer requestId;
    private RequestUrlBuilder requestUrlBuilder;
    /**
     * Reference time from the constructor. The visit request measures elapsed time from it, and
     * viewed requests also receive it unchanged.
     */
    private final long initTimeMilliseconds;
    /**
     * Elapsed time at the latest visit request. Each later visit request overwrites it.
     */
    private long measuredMilliseconds;
    private final LogsDispatcher logsDispatcher;
    private RequestManager requestManager;


    public APIManagerImpl(Context context, BootstrapData bootstrapData, long initTimeMilliseconds, RequestUrlBuilder requestUrlBuilder, LogsDispatcher logsDispatcher, RequestManager requestManager) {
        this.context = context;
        this.bootstrapData = bootstrapData;
        this.requestUrlBuilder = requestUrlBuilder;
        this.initTimeMilliseconds = initTimeMilliseconds;
        this.logsDispatcher = logsDispatcher;
        this.requestManager = requestManager;
        this.requestId = 1;
    }

    public void executeBootstrapRequest(String apiKey, BootstrapRequestCallback bootstrapRequestCallback) {
        logsDispatcher.dispatchMessage("STARTED BOOTSTRAP REQUEST", LogLevel.INFO);
        // The bootstrap request takes the API key instead of bootstrap data and goes through
        // sendBootstrapRequest, not the addRequest call used by every other request type here.
        BootstrapRequest bootstrapRequest = new BootstrapRequest(context, requestId++, apiKey, logsDispatcher, bootstrapRequestCallback, requestUrlBuilder);
        requestManager.sendBootstrapRequest(bootstrapRequest);
    }

    public void executeVisitRequest(String vRUrl, WeakReference<WebView> webView, Integer viewId, WeakReference<Activity> activity, VisitRequestCallback visitRequestCallback, int viewsFoundCount) {
        logsDispatcher.dispatchMessage("STARTED VISIT REQUEST ", LogLevel.INFO);
        // Math.abs keeps the value non-negative even if the clock reads earlier than
        // initTimeMilliseconds. Example: an init time of 1000 and a current time of 3500 give
        // 2500.
        measuredMilliseconds = Math.abs(System.currentTimeMillis() - initTimeMilliseconds);
        VisitRequest visitRequest = new VisitRequest(context, requestId++, bootstrapData, vRUrl, webView, activity, requestUrlBuilder, viewsFoundCount);
        visitRequest.setViewId(viewId);
        // The callback goes to the request manager before the request is added, not into the
        // VisitRequest itself.
        requestManager.setVisitRequestCallback(visitRequestCallback);
        requestManager.addRequest(visitRequest);
    }

    public void executeMeasuredRequest(Integer viewId, int adWidth, int adHeight, String additionalParams, long viewablePortraitAccumulation, long viewableLandscapeAccumulation, long totalPortraitAccumulation, long totalLandscapeAccumulation) {
        logsDispatcher.dispatchMessage("STARTED MEASURED REQUEST ", LogLevel.INFO);
        // Reads the stored visit and measuredMilliseconds, so both come from the latest setVisit
        // and executeVisitRequest calls. If no visit has been set yet, null is passed.
        MeasuredRequest measuredRequest = new MeasuredRequest(context
                , requestId++
                , bootstrapData
                , visit
                , measuredMilliseconds
                , adWidth
                , adHeight
                , additionalParams
                , requestUrlBuilder, logsDispatcher, viewablePortraitAccumulation, viewableLandscapeAccumulation, totalPortraitAccumulation, totalLandscapeAccumulation);
        measuredRequest.setViewId(viewId);
        requestManager.addRequest(measuredRequest);
    }

    @Override
    public void executeVideoRequest(Integer viewId, Dictionary params) {
        logsDispatcher.dispatchMessage("STARTED VIDEO REQUEST ", LogLevel.INFO);

        // Carries the caller's parameter dictionary and no elapsed time.
        VideoRequest videoRequest = new VideoRequest(context
                , requestId++
                , bootstrapData
                , visit
                , params
                , requestUrlBuilder
                , logsDispatcher);

        videoRequest.setViewId(viewId);
        requestManager.addRequest(videoRequest);
    }

    public void executeViewedRequest(Integer viewId, long viewablePortraitAccumulation, long viewableLandscapeAccumulation, long totalPortraitAccumulation, long totalLandscapeAccumulation, boolean isFirstViewRequest) {
        logsDispatcher.dispatchMessage("STARTED VIEWED REQUEST ", LogLevel.INFO);
        // Only the viewed request receives both initTimeMilliseconds and measuredMilliseconds,
        // along with the flag that marks the first view.
        ViewedRequest viewedRequest = new ViewedRequest(context
                , requestId++
                , bootstrapData
                , visit
                , initTimeMilliseconds
                , measuredMilliseconds
                , requestUrlBuilder
                , logsDispatcher, viewablePortraitAccumulation, viewableLandscapeAccumulation, totalPortraitAccumulation, totalLandscapeAccumulation, isFirstViewRequest);
        viewedRequest.setViewId(viewId);
        requestManager.addRequest(viewedRequest);
    }

    @Override
    public void executeDisplayBucketsRequest(Integer viewId, long[] buckets, long viewablePortraitAccumulation, long viewableLandscapeAccumulation, long totalPortraitAccumulation, long totalLandscapeAccumulation) {
        logsDispatcher.dispatchMessage("STARTED DISPLAY BUCKETS REQUEST ", LogLevel.INFO);

        // Passes measuredMilliseconds and the caller's bucket array along with the four
        // accumulations.
        DisplayBucketsRequest displayBucketsRequest = new DisplayBucketsRequest(context
                , requestId++
                , bootstrapData
                , visit
                , measuredMilliseconds
                , buckets
                , viewablePortraitAccumulation
                , viewableLandscapeAccumulation
                , totalPortraitAccumulation
                , totalLandscapeAccumulation
                , requestUrlBuilder
                , logsDispatcher);
        displayBucketsRequest.setViewId(viewId);
        requestManager.addRequest(displayBucketsRequest);
    }

    @Override
    public void executeVideoBucketsRequest(Integer viewId, long[] buckets, long audioBucket, String additionalParams, BucketsManager.BucketsType bucketsType, long viewablePortraitAccumulation, long viewableLandscapeAccumulation, long totalPortraitAccumulation, long totalLandscapeAccumulation) {
        logsDispatcher.dispatchMessage("STARTED VIDEO BUCKETS REQUEST " + bucketsType, LogLevel.INFO);

        // Any other bucket type, null included, is logged above but builds no request and uses no
        // request id.
        if (bucketsType == BucketsManager.BucketsType.FirstQuartileVideoBuckets
                || bucketsType == BucketsManager.BucketsType.MidQuartileVideoBuckets
                || bucketsType == BucketsManager.BucketsType.ThirdQuartileVideoBuckets
                || bucketsType == BucketsManager.BucketsType.CompleteVideoBuckets) {

            // The stored elapsed time (at visit) goes in as measuredMilliseconds; the caller's audio
            // time follows the buckets.
            VideoBucketsRequest videoBucketsRequest = new VideoBucketsRequest(context
                    , requestId++
                    , bootstrapData
                    , visit
                    , this.measuredMilliseconds
                    , buckets
                    , audioBucket
                    , additionalParams
                    , bucketsType
                    , viewablePortraitAccumulation
                    , viewableLandscapeAccumulation
                    , totalPortraitAccumulation
                    , totalLandscapeAccumulation
                    , requestUrlBuilder
                    , logsDispatcher);
            videoBucketsRequest.setViewId(viewId);
            requestManager.addRequest(videoBucketsRequest);
        }

    }

    @Override
    public void executeMuteRequest(Integer viewId, String additionalParams, long viewablePortraitAccumulation, long viewableLandscapeAccumulation, long totalPortraitAccumulation, long totalLandscapeAccumulation) {
        logsDispatcher.dispatchMessage("MUTE REQUEST ", LogLevel.INFO);

        // Unlike the display requests, mute and pause carry no elapsed time.
        MuteRequest muteRequest = new MuteRequest(context
                , requestId++
                , bootstrapData
                , visit
                , additionalParams
                , viewablePortraitAccumulation
                , viewableLandscapeAccumulation
                , totalPortraitAccumulation
                , totalLandscapeAccumulation
                , requestUrlBuilder
                , logsDispatcher);
        muteRequest.setViewId(viewId);
        requestManager.addRequest(muteRequest);
    }

    @Override
    public void executePauseRequest(Integer viewId, String additionalParams, long viewablePortraitAccumulation, long viewableLandscapeAccumulation, long totalPortraitAccumulation, long totalLandscapeAccumulation) {
        logsDispatcher.dispatchMessage("PAUSE REQUEST ", LogLevel.INFO);

        // Built like the mute request, with the same arguments and no elapsed time.
        PauseRequest pauseRequest = new PauseRequest(context
                , requestId++
                , bootstrapData
                , visit
                , additionalParams
                , viewablePortraitAccumulation
                , viewableLandscapeAccumulation
                , totalPortraitAccumulation
                , totalLandscapeAccumulation
                , requestUrlBuilder
                , logsDispatcher);
        pauseRequest.setViewId(viewId);
        requestManager.addRequest(pauseRequest);
    }

    public void executeErrorRequest(String message) {
        logsDispatcher.dispatchMessage("STARTED ERROR REQUEST", LogLevel.INFO);

        // Gets no view id. Among the requests built here, only this one and the bootstrap request
        // skip setViewId.
        ErrorRequest errorRequest = new ErrorRequest(
                context
                , requestId++
                , bootstrapData
                , visit
                , measuredMilliseconds
                , message
                , requestUrlBuilder
                , logsDispatcher);

        requestManager.addRequest(errorRequest);
    }

    /**
     * Builds a SyncRequest from the current visit and jsImpressionId. Unlike the other requests,
     * it is also handed the request manager itself. Only the two setters below call it.
     */
    private void executeSyncOperation(Integer viewId) {

        SyncRequest syncRequest = new SyncRequest(context
                , requestId++
                , bootstrapData
                , visit
                , this.jsImpressionId
                , requestUrlBuilder
                , logsDispatcher
                , requestManager);
        syncRequest.setViewId(viewId);

        this.requestManager.addRequest(syncRequest);
    }

    public void setBootstrapData(BootstrapData bootstrapData) {
        this.bootstrapData = bootstrapData;
        // The URL builder is given the same object, so the field and the builder stay in step.
        this.requestUrlBuilder.setBootstrapData(this.bootstrapData);
    }

    @Override
    public void setJsImpressionId(Integer viewId, String jsImpressionId) {

        // Returns on null or on a case-insensitive repeat, so repeated reports queue no extra
        // sync. Example: with "abc" stored, an incoming "ABC" is ignored.
        if (jsImpressionId == null || jsImpressionId.equalsIgnoreCase(this.jsImpressionId))
            return;

        this.jsImpressionId = jsImpressionId;

        // A sync needs a visit with a non-empty impression id. If none is set yet, setVisit queues
        // the sync once the visit arrives.
        if (this.visit != null && !(this.visit.getImpressionId().isEmpty())) {
            executeSyncOperation(viewId);
        }
    }

    public void setVisit(Integer viewId, Visit visit) {

        // Returns on null or on a visit equal to the current one, so the request manager is not
        // told twice and no duplicate sync is queued.
        if (visit == null || visit.equals(this.visit))
            return;

        this.visit = visit;
        // The request manager learns this view's impression id before any sync is queued.
        this.requestManager.setVisit(viewId, this.visit.getImpressionId());

        // Both ids must be non-empty. This branch covers the case where the JavaScript id arrived
        // before the visit.
        if (this.jsImpressionId != null && !(this.jsImpressionId.isEmpty())
                && !(this.visit.getImpressionId().isEmpty())) {
            executeSyncOperation(viewId);
        }
    }
}
