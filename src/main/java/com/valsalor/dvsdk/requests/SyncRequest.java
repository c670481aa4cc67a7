/*
 * Builds the data of one sync call. The constructor fills the inherited request fields and keeps
 * the tag's impression id. prepareRequestData then puts the visit's impression id and the tag's
 * impression id into a new RequestData, after its location fields. The result is typed
 * SyncOperation and starts as NotSent.
 */
package com.valsalor.dvsdk.requests;

import android.content.Context;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.Visit;
import com.valsalor.dvsdk.managers.RequestManager;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

/**
 * Request for sync call: ties the visit impression id of the SDK to the impression id the
 * injected tag reported.
 */
public class SyncRequest extends BaseRequest {

    /**
     * The impression id reported by the injected tag, passed unchanged to setJsImpressionId when
     * the request data is built.
     */
    private final String jsImpressionId;
    private final RequestManager requestManager;

    public SyncRequest(Context context,
                       Integer requestId,
                       BootstrapData bootstrapData,
                       Visit visit,
                       String jsImpressionId,
                       RequestUrlBuilder requestUrlBuilder,
                       LogsDispatcher logsDispatcher,
                       RequestManager requestManager) {
        super(context);
        this.requestId = requestId;
        this.bootstrapData = bootstrapData;
        this.visit = visit;
        this.jsImpressionId = jsImpressionId;
        this.requestUrlBuilder = requestUrlBuilder;
        this.logsDispatcher = logsDispatcher;
        this.requestManager = requestManager;
    }

    @Override
    public RequestType getRequestType() {
        // This is the same type prepareRequestData writes into the data. RequestType is stored by
        // ordinal, so SyncOperation has to keep its place in that enum.
        return RequestType.SyncOperation;
    }

    /**
     * Only built once both ids are known (see APIManagerImpl.executeSyncOperation).
     */
    @Override
    public RequestData prepareRequestData() {

        RequestData requestData = new RequestData();
        // The location fields are added by the inherited helper before any of the ids below are
        // set.
        addLocationData(requestData);

        // The SDK-side id comes from the visit and the tag-side id from the constructor; a null
        // visit throws NullPointerException here.
        requestData.setImpressionId(visit.getImpressionId());
        requestData.setJsImpressionId(jsImpressionId);
        requestData.setViewId(viewId);
        requestData.setRequestId(requestId);
        requestData.setRequestStatus(RequestData.RequestStatus.NotSent);
        requestData.setRequestType(RequestType.SyncOperation);

        return requestData;
    }
}
