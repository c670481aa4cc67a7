/*
 * Contract for a request manager: queue requests, send the bootstrap request, store visit data
 * keyed by source view id, and set the visit callback.
 */
package com.valsalor.dvsdk.managers;

import com.valsalor.dvsdk.requests.BaseRequest;
import com.valsalor.dvsdk.requests.BootstrapRequest;

public interface RequestManager {

    boolean addRequest(final BaseRequest request);

    void sendBootstrapRequest(final BootstrapRequest request);

    void setVisit(Integer sourceViewId, final String visitData);

    void setVisitRequestCallback(VisitRequestCallback callback);

}
