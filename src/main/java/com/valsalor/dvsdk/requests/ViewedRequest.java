/*
 * Captures a viewed event and turns it into a RequestData record for later sending. The event
 * holds a start time, the measured time, a native flag and four orientation accumulations.
 * prepareRequestData builds a new record on each call, adds location data, copies these values and
 * marks the record NotSent with type ViewedRequest. Among the request classes shown, it is the
 * only one that fills initTimeMilliseconds and the native flag.
 */
package com.valsalor.dvsdk.requests;

import android.content.Context;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.Visit;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

/**
 * Request for viewed call
 */
public class ViewedRequest extends BaseRequest {

    /**
     * Passed on unchanged; nothing in this class derives a duration from it and
     * measuredMilliseconds.
     */
    private final long initTimeMilliseconds;
    private final long measuredMilliseconds;
    private final boolean isNative;
    private final long viewablePortraitAccumulation;
    private final long viewableLandscapeAccumulation;
    private final long totalPortraitAccumulation;
    private final long totalLandscapeAccumulation;

    public ViewedRequest(Context context,
                         Integer requestId,
                         BootstrapData bootstrapData,
                         Visit visit,
                         long initTimeMilliseconds,
                         long measuredMilliseconds,
                         RequestUrlBuilder requestUrlBuilder,
                         LogsDispatcher logsDispatcher,
                         long viewablePortraitAccumulation,
                         long viewableLandscapeAccumulation,
                         long totalPortraitAccumulation,
                         long totalLandscapeAccumulation,
                         boolean isNative) {

        super(context);

        // The accumulations are only stored here; prepareRequestData copies them into the record.
        this.viewablePortraitAccumulation = viewablePortraitAccumulation;
        this.viewableLandscapeAccumulation = viewableLandscapeAccumulation;
        this.totalPortraitAccumulation = totalPortraitAccumulation;
        this.totalLandscapeAccumulation = totalLandscapeAccumulation;
        this.requestId = requestId;
        this.bootstrapData = bootstrapData;
        this.visit = visit;
        this.measuredMilliseconds = measuredMilliseconds;
        this.logsDispatcher = logsDispatcher;
        this.requestUrlBuilder = requestUrlBuilder;
        this.initTimeMilliseconds = initTimeMilliseconds;
        this.isNative = isNative;
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.ViewedRequest;
    }

    @Override
    public RequestData prepareRequestData() {

        RequestData requestData = new RequestData();
        // Location is added first; the setters below set no location fields.
        addLocationData(requestData);

        requestData.setInitTimeMilliseconds(initTimeMilliseconds);
        requestData.setMeasuredMilliseconds(measuredMilliseconds);
        requestData.setViewId(viewId);
        requestData.setRequestId(requestId);
        requestData.setRequestStatus(RequestData.RequestStatus.NotSent);
        requestData.setRequestType(RequestType.ViewedRequest);
        requestData.setViewablePortraitAccumulation(viewablePortraitAccumulation);
        requestData.setViewableLandscapeAccumulation(viewableLandscapeAccumulation);
        // The total accumulations go through setters whose names leave out the word total.
        requestData.setPortraitAccumulation(totalPortraitAccumulation);
        requestData.setLandscapeAccumulation(totalLandscapeAccumulation);
        requestData.setNative(isNative);

        return requestData;
    }
}
