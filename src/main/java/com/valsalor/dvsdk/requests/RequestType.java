package com.valsalor.dvsdk.requests;

/**
 * Kind of SDK request. Stored in the database by ordinal, so the order must stay.
 */
public enum RequestType {
    BootstrapRequest,
    VisitRequest,
    MeasureRequest,
    ViewedRequest,
    VideoRequest,
    MuteRequest,
    PauseRequest,
    BucketsRequest,
    BucketsVideoRequest,
    ErrorRequest,
    SyncOperation;

    public static RequestType fromInt(int value) {
        return values()[value];
    }
}
