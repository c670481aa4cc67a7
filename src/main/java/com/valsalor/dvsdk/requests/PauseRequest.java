/*
 * A pause event that reuses MuteRequest completely. Every constructor argument goes unchanged to
 * MuteRequest, and the inherited prepareRequestData reads the type through getRequestType(). The
 * RequestData it produces is therefore the same as for a mute, except that its type is
 * PauseRequest.
 */
package com.valsalor.dvsdk.requests;

import android.content.Context;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.Visit;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

/**
 * Request for video pause call. It carries what the mute request carries (the four accumulations
 * and the VAST pause tracking data); only its type differs.
 */
public class PauseRequest extends MuteRequest {

    public PauseRequest(Context context,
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
        super(context, requestId, bootstrapData, visit, additionalParams, viewablePortraitAccumulation,
                viewableLandscapeAccumulation, totalPortraitAccumulation, totalLandscapeAccumulation,
                requestUrlBuilder, logsDispatcher);
    }

    /**
     * Overriding only this method is enough, because MuteRequest.prepareRequestData reads the type
     * through it when it fills the RequestData.
     */
    @Override
    public RequestType getRequestType() {
        return RequestType.PauseRequest;
    }
}
