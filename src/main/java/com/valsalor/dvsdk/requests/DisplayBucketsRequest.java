/*
 * Captures one display-buckets report and turns it into a RequestData marked NotSent with type
 * BucketsRequest. The constructor fills the base fields (request id, bootstrap data, visit, URL
 * builder, log dispatcher) and stores the measured time, the bucket array and four accumulations.
 * prepareRequestData copies these, plus the last cached location, into a new RequestData. The view
 * id is not a constructor argument. It has to be set through setViewId before prepareRequestData,
 * or the RequestData gets a null view id.
 */
package com.valsalor.dvsdk.requests;

import android.content.Context;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.Visit;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

/**
 * Request for display buckets call
 */
public class DisplayBucketsRequest extends BaseRequest {

    private final long measuredMilliseconds;
    /**
     * The array is kept by reference and is not copied here, so later writes to it by the caller
     * are visible when prepareRequestData runs.
     */
    private final long[] buckets;
    private final long viewablePortraitAccumulation;
    private final long viewableLandscapeAccumulation;
    private final long totalPortraitAccumulation;
    private final long totalLandscapeAccumulation;

    public DisplayBucketsRequest(Context context,
                                 Integer requestId,
                                 BootstrapData bootstrapData,
                                 Visit visit,
                                 long measuredMilliseconds,
                                 long[] buckets,
                                 long viewablePortraitAccumulation,
                                 long viewableLandscapeAccumulation,
                                 long totalPortraitAccumulation,
                                 long totalLandscapeAccumulation,
                                 RequestUrlBuilder requestUrlBuilder,
                                 LogsDispatcher logsDispatcher) {
        super(context);
        this.requestId = requestId;
        this.bootstrapData = bootstrapData;
        // The visit is kept on the base class but is not read by prepareRequestData. Unlike
        // ErrorRequest, this request sets no impression id.
        this.visit = visit;
        this.measuredMilliseconds = measuredMilliseconds;
        this.buckets = buckets;
        this.viewablePortraitAccumulation = viewablePortraitAccumulation;
        this.viewableLandscapeAccumulation = viewableLandscapeAccumulation;
        this.totalPortraitAccumulation = totalPortraitAccumulation;
        this.totalLandscapeAccumulation = totalLandscapeAccumulation;
        this.requestUrlBuilder = requestUrlBuilder;
        this.logsDispatcher = logsDispatcher;
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.BucketsRequest;
    }

    @Override
    public RequestData prepareRequestData() {

        RequestData requestData = new RequestData();
        // The location is added first. When no fix is cached, latitude and longitude stay unset.
        addLocationData(requestData);

        requestData.setMeasuredMilliseconds(measuredMilliseconds);
        requestData.setBuckets(buckets);
        requestData.setViewId(viewId);
        requestData.setRequestId(requestId);
        requestData.setRequestStatus(RequestData.RequestStatus.NotSent);
        // The type is set from a constant, not through getRequestType(), so a subclass that
        // overrides getRequestType would not change the stored type.
        requestData.setRequestType(RequestType.BucketsRequest);
        requestData.setViewablePortraitAccumulation(viewablePortraitAccumulation);
        requestData.setViewableLandscapeAccumulation(viewableLandscapeAccumulation);
        // The total accumulations go into the setters without a prefix, so in RequestData the
        // plain portrait and landscape values mean totals.
        requestData.setPortraitAccumulation(totalPortraitAccumulation);
        requestData.setLandscapeAccumulation(totalLandscapeAccumulation);

        return requestData;
    }
}
