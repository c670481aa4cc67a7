/*
 * Represents a video call that carries a Dictionary of data, and builds a minimal RequestData for
 * it. The record holds location data, the inherited view id and request id, and the status
 * NotSent. A new record is created on each call to prepareRequestData.
 */
package com.valsalor.dvsdk.requests;

import android.content.Context;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.Visit;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

import java.util.Dictionary;

/**
 * Request for video call
 */
public class VideoRequest extends BaseRequest {

    private final Dictionary dictionaryData;

    public VideoRequest(Context context,
                        Integer requestId,
                        BootstrapData bootstrapData,
                        Visit visit,
                        Dictionary dictionaryData,
                        RequestUrlBuilder requestUrlBuilder,
                        LogsDispatcher logsDispatcher) {

        super(context);
        this.dictionaryData = dictionaryData;
        this.requestId = requestId;
        this.bootstrapData = bootstrapData;
        this.visit = visit;
        this.bootstrapData = bootstrapData;
        this.requestUrlBuilder = requestUrlBuilder;
        this.logsDispatcher = logsDispatcher;
    }


    @Override
    public RequestType getRequestType() {
        return RequestType.VideoRequest;
    }

    @Override
    public RequestData prepareRequestData() {

        // Only location, ids, status and type are filled. Size, timing, bucket and visit fields
        // stay at their defaults.
        RequestData requestData = new RequestData();
        addLocationData(requestData);

        // viewId is the inherited value at the time of this call.
        requestData.setViewId(viewId);
        requestData.setRequestId(requestId);
        requestData.setRequestStatus(RequestData.RequestStatus.NotSent);
        requestData.setRequestType(RequestType.MeasureRequest);

        return requestData;
    }
}
