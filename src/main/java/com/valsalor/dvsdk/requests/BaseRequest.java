package com.valsalor.dvsdk.requests;

import android.content.Context;
import android.location.Location;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.Visit;
import com.valsalor.dvsdk.managers.LocationService;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

/**
 * Base of every SDK request. Subclasses fill the shared fields and turn themselves into a
 * RequestData that is stored and sent later.
 */
public abstract class BaseRequest {

    protected final Context context;
    protected Integer requestId;
    protected Integer viewId;
    protected BootstrapData bootstrapData;
    protected Visit visit;
    protected RequestUrlBuilder requestUrlBuilder;
    protected LogsDispatcher logsDispatcher;

    public BaseRequest(Context context) {
        this.context = context;
    }

    public abstract RequestType getRequestType();

    public abstract RequestData prepareRequestData();

    public void setViewId(Integer viewId) {
        this.viewId = viewId;
    }

    public void setBootstrapData(BootstrapData bootstrapData) {
        this.bootstrapData = bootstrapData;
    }

    /**
     * Copies the last cached location fix, if any, into the request data.
     */
    protected void addLocationData(RequestData requestData) {
        Location location = LocationService.getLocation();
        if (location != null) {
            requestData.setLatitude(location.getLatitude());
            requestData.setLongitude(location.getLongitude());
        }
    }
}
