/*
 * Captures one measure event for an ad view and turns it into a RequestData record for later
 * sending. The event holds the ad size, measured time, extra parameters and four orientation
 * accumulations. The constructor copies each value into a field. prepareRequestData builds a new
 * record on each call, adds location data first, then these values, and marks the record NotSent
 * with type MeasureRequest. The inherited viewId is read when the record is prepared, not when the
 * request is constructed.
 */
package com.valsalor.dvsdk.requests;

import android.content.Context;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.Visit;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

/**
 * Request for measure call
 */
public class MeasuredRequest extends BaseRequest {

    private final int adWidth;
    private final int adHeight;
    private final long measuredMilliseconds;
    private final String additionalParams;
    /**
     * Viewable and total time are kept separately for each orientation. The two total values are
     * stored through RequestData's setPortraitAccumulation and setLandscapeAccumulation.
     */
    private final long viewablePortraitAccumulation;
    private final long viewableLandscapeAccumulation;
    private final long totalPortraitAccumulation;
    private final long totalLandscapeAccumulation;

    public MeasuredRequest(Context context,
                           Integer requestId,
                           BootstrapData bootstrapData,
                           Visit visit,
                           long measuredMilliseconds,
                           int adWidth,
                           int adHeight,
                           String additionalParams,
                           RequestUrlBuilder requestUrlBuilder,
                           LogsDispatcher logsDispatcher,
                           long viewablePortraitAccumulation,
                           long viewableLandscapeAccumulation,
                           long totalPortraitAccumulation,
                           long totalLandscapeAccumulation) {
        super(context);
        this.additionalParams = additionalParams;
        this.viewablePortraitAccumulation = viewablePortraitAccumulation;
        this.viewableLandscapeAccumulation = viewableLandscapeAccumulation;
        this.totalPortraitAccumulation = totalPortraitAccumulation;
        this.totalLandscapeAccumulation = totalLandscapeAccumulation;
        this.requestId = requestId;
        this.bootstrapData = bootstrapData;
        this.visit = visit;
        this.measuredMilliseconds = measuredMilliseconds;
        this.adWidth = adWidth;
        this.adHeight = adHeight;
        this.bootstrapData = bootstrapData;
        this.requestUrlBuilder = requestUrlBuilder;
        this.logsDispatcher = logsDispatcher;

    }

    @Override
    public RequestType getRequestType() {
        return RequestType.MeasureRequest;
    }

    @Override
    public RequestData prepareRequestData() {

        // A new object on each call, so repeated calls give independent records that each start as
        // NotSent.
        RequestData requestData = new RequestData();
        // Location is added before the measure fields, and none of the setters below touch
        // latitude or longitude.
        addLocationData(requestData);

        requestData.setAdWidth(adWidth);
        requestData.setAdHeight(adHeight);
        requestData.setMeasuredMilliseconds(measuredMilliseconds);
        // viewId is the inherited value at the time of this call.
        requestData.setViewId(viewId);
        requestData.setRequestId(requestId);
        requestData.setRequestStatus(RequestData.RequestStatus.NotSent);
        requestData.setRequestType(RequestType.MeasureRequest);
        requestData.setViewablePortraitAccumulation(viewablePortraitAccumulation);
        requestData.setViewableLandscapeAccumulation(viewableLandscapeAccumulation);
        requestData.setPortraitAccumulation(totalPortraitAccumulation);
        requestData.setLandscapeAccumulation(totalLandscapeAccumulation);
        requestData.setAdditionalParams(additionalParams);

        return requestData;
    }
}
