/*
 * Records a mute event: the additional-params text and four accumulations captured at
 * construction, converted by prepareRequestData into a RequestData marked NotSent. The stored type
 * comes from getRequestType() rather than a constant, which lets PauseRequest reuse the whole
 * conversion and store its own type. The view id has to be set through setViewId before the
 * conversion. Unlike DisplayBucketsRequest, no measured time or bucket array is set.
 */
package com.valsalor.dvsdk.requests;

import android.content.Context;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.Visit;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

/**
 * Request for video mute call. The four numbers arrive as the flow manager sends them: viewable
 * and total accumulation for portrait and landscape, which is what the mute URL reports. The text
 * (the VAST mute tracking data) goes out as additional parameters, as in VideoBucketsRequest.
 */
public class MuteRequest extends BaseRequest {

    /**
     * This is stored and passed on as given; a null here reaches RequestData as null.
     */
    private final String additionalParams;
    private final long viewablePortraitAccumulation;
    private final long viewableLandscapeAccumulation;
    private final long totalPortraitAccumulation;
    private final long totalLandscapeAccumulation;

    public MuteRequest(Context context,
                       Integer requestId,
                       BootstrapData bootstrapData,
                       Visit visit,
                       String additionalParams,
                       long viewablePortraitAccumulation,
                       long viewableLandscapeAccumulation,
                       long totalPortraitAccumulation,
                       long totalLandscapeAccumulation,
                       RequestUrlBuilder requestUrlBuilder,
                       LogsDispatcher logsDispatcher) {
        super(context);
        this.requestId = requestId;
        this.bootstrapData = bootstrapData;
        this.visit = visit;
        this.additionalParams = additionalParams;
        this.viewablePortraitAccumulation = viewablePortraitAccumulation;
        this.viewableLandscapeAccumulation = viewableLandscapeAccumulation;
        this.totalPortraitAccumulation = totalPortraitAccumulation;
        this.totalLandscapeAccumulation = totalLandscapeAccumulation;
        this.requestUrlBuilder = requestUrlBuilder;
        this.logsDispatcher = logsDispatcher;
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.MuteRequest;
    }

    @Override
    public RequestData prepareRequestData() {

        RequestData requestData = new RequestData();
        addLocationData(requestData);

        requestData.setViewId(viewId);
        requestData.setRequestId(requestId);
        requestData.setRequestStatus(RequestData.RequestStatus.NotSent);
        // Reading the type through getRequestType() is what lets a subclass change it. For a
        // PauseRequest this stores PauseRequest, and for a plain MuteRequest it stores
        // MuteRequest.
        requestData.setRequestType(getRequestType());
        requestData.setAdditionalParams(additionalParams);
        requestData.setViewablePortraitAccumulation(viewablePortraitAccumulation);
        requestData.setViewableLandscapeAccumulation(viewableLandscapeAccumulation);
        // As in DisplayBucketsRequest, the totals go into the setters without a prefix.
        requestData.setPortraitAccumulation(totalPortraitAccumulation);
        requestData.setLandscapeAccumulation(totalLandscapeAccumulation);

        return requestData;
    }
}
