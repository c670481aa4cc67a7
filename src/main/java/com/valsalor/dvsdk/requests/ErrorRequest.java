/*
 * Builds the RequestData for an SDK error report. It holds the error text, the measured time, the
 * cached location and, when a visit exists, that visit's impression id. The record is marked
 * NotSent with type ErrorRequest. No view id is set, so the report is tied to the visit and not to
 * a view.
 */
package com.valsalor.dvsdk.requests;

import android.content.Context;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.Visit;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

/**
 * Request for error call. It belongs to no view, so it carries the impression id of the current
 * visit itself.
 */
public class ErrorRequest extends BaseRequest {

    private final long measuredMilliseconds;
    private final String errorMessage;

    public ErrorRequest(Context context,
                        Integer requestId,
                        BootstrapData bootstrapData,
                        Visit visit,
                        long measuredMilliseconds,
                        String errorMessage,
                        RequestUrlBuilder requestUrlBuilder,
                        LogsDispatcher logsDispatcher) {
        super(context);
        this.requestId = requestId;
        this.bootstrapData = bootstrapData;
        this.visit = visit;
        this.measuredMilliseconds = measuredMilliseconds;
        this.errorMessage = errorMessage;
        this.requestUrlBuilder = requestUrlBuilder;
        this.logsDispatcher = logsDispatcher;
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.ErrorRequest;
    }

    @Override
    public RequestData prepareRequestData() {

        RequestData requestData = new RequestData();
        addLocationData(requestData);

        // A null visit leaves the impression id unset instead of throwing NullPointerException, so
        // an error can be recorded even before any visit exists.
        if (visit != null) {
            requestData.setImpressionId(visit.getImpressionId());
        }
        requestData.setMeasuredMilliseconds(measuredMilliseconds);
        // errorMessage is passed on as given, with no null or length check.
        requestData.setErrorMessage(errorMessage);
        requestData.setRequestId(requestId);
        requestData.setRequestStatus(RequestData.RequestStatus.NotSent);
        requestData.setRequestType(RequestType.ErrorRequest);

        return requestData;
    }
}
