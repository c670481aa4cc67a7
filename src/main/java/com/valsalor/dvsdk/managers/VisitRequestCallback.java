package com.valsalor.dvsdk.managers;

import com.valsalor.dvsdk.entities.Visit;

/**
 * Outcome of a visit request.
 */
public interface VisitRequestCallback {

    void visitRequestFinished(Visit visit);

    void visitRequestFailed(String errorMessage);
}
