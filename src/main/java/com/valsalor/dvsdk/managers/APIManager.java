/*
 * Declares the calls the SDK uses to create and queue its tracking requests, and the setters that
 * supply state for them. Bootstrap takes an API key and answers through a callback. Visit binds a
 * web view and activity. The other execute methods take a view id plus portrait and landscape
 * viewable and total accumulations. In APIManagerImpl, values given to the setters feed every
 * request created afterwards.
 */
package com.valsalor.dvsdk.managers;

import android.app.Activity;
import android.webkit.WebView;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.Visit;

import java.lang.ref.WeakReference;
import java.util.Dictionary;

public interface APIManager {

    void executeBootstrapRequest(String apiKey, BootstrapRequestCallback bootstrapRequestCallback);

    /**
     * The web view and activity arrive as weak references, so this call does not keep either from
     * being garbage-collected.
     */
    void executeVisitRequest(String requestUrl, WeakReference<WebView> webView, Integer viewId, WeakReference<Activity> activityWeakReference, VisitRequestCallback visitRequestCallback, int viewsFoundCount);

    void executeMeasuredRequest(Integer viewId, int adWidth, int adHeight, String additionalParams, long viewablePortraitAccumulation, long viewableLandscapeAccumulation, long totalPortraitAccumulation, long totalLandscapeAccumulation);

    void executeVideoRequest(Integer viewId, Dictionary params);

    void executeViewedRequest(Integer viewId, long viewablePortraitAccumulation, long viewableLandscapeAccumulation, long totalPortraitAccumulation, long totalLandscapeAccumulation, boolean isFirstViewRequest);

    void executeDisplayBucketsRequest(Integer viewId, long[] buckets, long viewablePortraitAccumulation, long viewableLandscapeAccumulation, long totalPortraitAccumulation, long totalLandscapeAccumulation);

    /**
     * In APIManagerImpl only the first, mid, third quartile and complete bucket types create a
     * request; any other type creates none.
     */
    void executeVideoBucketsRequest(Integer viewId, long[] buckets, long audioBucket, String additionalParams, BucketsManager.BucketsType bucketsType, long viewablePortraitAccumulation, long viewableLandscapeAccumulation, long totalPortraitAccumulation, long totalLandscapeAccumulation);

    void executeMuteRequest(Integer viewId, String additionalParams, long viewablePortraitAccumulation, long viewableLandscapeAccumulation, long totalPortraitAccumulation, long totalLandscapeAccumulation);

    void executePauseRequest(Integer viewId, String additionalParams, long viewablePortraitAccumulation, long viewableLandscapeAccumulation, long totalPortraitAccumulation, long totalLandscapeAccumulation);

    void executeErrorRequest(String message);

    void setBootstrapData(BootstrapData bootstrapData);

    void setVisit(Integer viewId, Visit visit);

    /**
     * In APIManagerImpl a non-null id that differs case-insensitively from the stored one can
     * queue a sync request once a visit with an impression id is set.
     */
    void setJsImpressionId(Integer viewId, String jsImpressionId);
}
