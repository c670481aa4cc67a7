/*
 * Captures a video quartile report and turns it into a RequestData record for later sending. The
 * report holds the measured time, the video bucket array, an audio bucket, the quartile reached
 * and four orientation accumulations. prepareRequestData adds location data and copies these
 * values. It records the quartile as a number through setQuarterNumber and marks the record
 * NotSent with type BucketsVideoRequest. The bucket array is passed on by reference, so the record
 * and this request share it.
 */
package com.valsalor.dvsdk.requests;

import android.content.Context;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.Visit;
import com.valsalor.dvsdk.managers.BucketsManager;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

/**
 * Request for video buckets call
 */
public class VideoBucketsRequest extends BaseRequest {

    /**
     * Handed to RequestData.setBuckets without copying, so changing the array after construction
     * also changes any record already built from it.
     */
    private final long[] videoBuckets;
    private final long audioBucket;
    private final long measuredMilliseconds;
    /**
     * Must be non-null when prepareRequestData runs, because setQuarterNumber switches on it and a
     * null enum throws there.
     */
    private final BucketsManager.BucketsType bucketsType; // first, mid, third or complete quartile
    private final String additionalParams;
    private final long viewablePortraitAccumulation;
    private final long viewableLandscapeAccumulation;
    private final long totalPortraitAccumulation;
    private final long totalLandscapeAccumulation;

    public VideoBucketsRequest(Context context,
                               Integer requestId,
                               BootstrapData bootstrapData,
                               Visit visit,
                               long measuredMilliseconds,
                               long[] videoBuckets,
                               long audioBucket,
                               String additionalParams,
                               BucketsManager.BucketsType bucketsType,
                               long viewablePortraitAccumulation,
                               long viewableLandscapeAccumulation,
                               long totalPortraitAccumulation,
                               long totalLandscapeAccumulation,
                               RequestUrlBuilder requestUrlBuilder,
                               LogsDispatcher logsDispatcher) {
        super(context);
        this.bucketsType = bucketsType;
        this.bootstrapData = bootstrapData;
        this.visit = visit;
        this.measuredMilliseconds = measuredMilliseconds;
        this.videoBuckets = videoBuckets;
        this.audioBucket = audioBucket;
        this.logsDispatcher = logsDispatcher;
        this.requestUrlBuilder = requestUrlBuilder;
        this.requestId = requestId;
        this.additionalParams = additionalParams;
        this.viewablePortraitAccumulation = viewablePortraitAccumulation;
        this.viewableLandscapeAccumulation = viewableLandscapeAccumulation;
        this.totalPortraitAccumulation = totalPortraitAccumulation;
        this.totalLandscapeAccumulation = totalLandscapeAccumulation;
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.BucketsVideoRequest;
    }

    @Override
    public RequestData prepareRequestData() {

        // A fresh record on each call, so each prepared record starts as NotSent on its own.
        RequestData requestData = new RequestData();

        // Location comes first; none of the setters below change latitude or longitude.
        addLocationData(requestData);

        requestData.setMeasuredMilliseconds(measuredMilliseconds);
        requestData.setBuckets(videoBuckets);
        requestData.setAudioBucket(audioBucket);

        // viewId is the inherited value at the time of this call, not at construction.
        requestData.setViewId(viewId);
        requestData.setRequestId(requestId);
        requestData.setRequestStatus(RequestData.RequestStatus.NotSent);
        requestData.setRequestType(RequestType.BucketsVideoRequest);
        // Maps the quartile to a number, for example ThirdQuartileVideoBuckets becomes 3 and
        // FirstQuartileVideoBuckets becomes 1.
        requestData.setQuarterNumber(bucketsType);
        requestData.setAdditionalParams(additionalParams);
        requestData.setViewablePortraitAccumulation(viewablePortraitAccumulation);
        requestData.setViewableLandscapeAccumulation(viewableLandscapeAccumulation);
        requestData.setPortraitAccumulation(totalPortraitAccumulation);
        requestData.setLandscapeAccumulation(totalLandscapeAccumulation);

        return requestData;
    }
}
