/*
 * Holds, as one serializable record, every field any request type may need, so a request can be
 * kept and sent later. The request classes shown each fill only the fields they use in
 * prepareRequestData, and the rest keep Java defaults (0, false, null). All accessors are plain
 * field reads and writes except setQuarterNumber, which turns a BucketsManager.BucketsType into a
 * number from 1 to 4. requestStatus holds one of the three RequestStatus values, and each request
 * class shown starts its records at NotSent.
 */
package com.valsalor.dvsdk.requests;

import com.valsalor.dvsdk.managers.BucketsManager;

import java.io.Serializable;

/**
 * Data of a request, kept for later sending
 */
public class RequestData implements Serializable {

    private int requestId;
    private RequestStatus requestStatus;    // has request been sent or not
    /**
     * Set only through setQuarterNumber, so it ranges from 1 to 4. It stays 0 on records that
     * never call that setter, such as measure and viewed records.
     */
    private int quarterNumber;
    private int adWidth;
    private int adHeight;
    private long measuredMilliseconds;
    private long initTimeMilliseconds;
    /**
     * Stored by reference: setBuckets and getBuckets share the caller's array, so later changes to
     * that array show up in this record.
     */
    private long[] buckets;
    private long audioBucket;
    private RequestType type;
    private String errorMessage;
    /**
     * VisitRequest sets this to the literal "visit".
     */
    private String impressionId;
    private String additionalParams;
    private int orientation;
    /**
     * VisitRequest reads latitude and longitude back after addLocationData to build its request
     * URL.
     */
    private double latitude;
    private double longitude;
    private int viewId;
    private String jsImpressionId;
    private String apiKey;
    /**
     * Only VisitRequest fills the visit fields: apiKey, requestUrl, webViewUrl, mainWindowName,
     * viewsFoundCount and javaScriptEnabled.
     */
    private String requestUrl;
    private String webViewUrl;
    private String mainWindowName;
    private int viewsFoundCount;
    private boolean javaScriptEnabled;
    private long viewablePortraitAccumulation;
    private long viewableLandscapeAccumulation;
    /**
     * The two total accumulations are read and written through get/setPortraitAccumulation and
     * get/setLandscapeAccumulation, whose names leave out the word total.
     */
    private long totalPortraitAccumulation;
    private long totalLandscapeAccumulation;
    private boolean isNative;

    public long getViewablePortraitAccumulation() {
        return viewablePortraitAccumulation;
    }

    public void setViewablePortraitAccumulation(long viewablePortraitAccumulation) {
        this.viewablePortraitAccumulation = viewablePortraitAccumulation;
    }

    public long getViewableLandscapeAccumulation() {
        return viewableLandscapeAccumulation;
    }

    public void setViewableLandscapeAccumulation(long viewableLandscapeAccumulation) {
        this.viewableLandscapeAccumulation = viewableLandscapeAccumulation;
    }

    public long getPortraitAccumulation() {
        return totalPortraitAccumulation;
    }

    public void setPortraitAccumulation(long portraitAccumulation) {
        this.totalPortraitAccumulation = portraitAccumulation;
    }

    public long getLandscapeAccumulation() {
        return totalLandscapeAccumulation;
    }

    public void setLandscapeAccumulation(long landscapeAccumulation) {
        this.totalLandscapeAccumulation = landscapeAccumulation;
    }

    public int getQuarterNumber() {
        return quarterNumber;
    }

    public void setQuarterNumber(BucketsManager.BucketsType quarterType) {
        // For example, MidQuartileVideoBuckets gives 2 and CompleteVideoBuckets gives 4. Any other
        // constant falls through to 1. A null argument throws NullPointerException from the enum
        // switch.
        switch (quarterType) {
            case FirstQuartileVideoBuckets:
                quarterNumber = 1;
                break;
            case MidQuartileVideoBuckets:
                quarterNumber = 2;
                break;
            case ThirdQuartileVideoBuckets:
                quarterNumber = 3;
                break;
            case CompleteVideoBuckets:
                quarterNumber = 4;
                break;
            default:
                this.quarterNumber = 1;
                break;
        }
    }

    public String getAdditionalParams() {
        return additionalParams;
    }

    public void setAdditionalParams(String additionalParams) {
        this.additionalParams = additionalParams;
    }


    public long getAudioBucket() {
        return audioBucket;
    }

    public void setAudioBucket(long audioBucket) {
        this.audioBucket = audioBucket;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getViewId() {
        return viewId;
    }

    public void setViewId(int viewId) {
        this.viewId = viewId;
    }

    // has request been sent or not
    public enum RequestStatus
    {
        /**
         * Each request class shown sets new records to NotSent.
         */
        NotSent,
        Sending,
        Sent
    }

    /**
     * No-argument constructor; each field keeps its default until a request class fills it.
     */
    public RequestData() {
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public void setRequestStatus(RequestStatus requestStatus) {
        this.requestStatus = requestStatus;
    }


    public String getJsImpressionId() {
        return jsImpressionId;
    }

    public void setJsImpressionId(String jsImpressionId) {
        this.jsImpressionId = jsImpressionId;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    public String getWebViewUrl() {
        return webViewUrl;
    }

    public void setWebViewUrl(String webViewUrl) {
        this.webViewUrl = webViewUrl;
    }

    public String getMainWindowName() {
        return mainWindowName;
    }

    public void setMainWindowName(String mainWindowName) {
        this.mainWindowName = mainWindowName;
    }

    public int getViewsFoundCount() {
        return viewsFoundCount;
    }

    public void setViewsFoundCount(int viewsFoundCount) {
        this.viewsFoundCount = viewsFoundCount;
    }

    public boolean isJavaScriptEnabled() {
        return javaScriptEnabled;
    }

    public void setJavaScriptEnabled(boolean javaScriptEnabled) {
        this.javaScriptEnabled = javaScriptEnabled;
    }

    public int getRequestId() {
        return requestId;
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    public int getAdWidth() {
        return adWidth;
    }

    public void setAdWidth(int adWidth) {
        this.adWidth = adWidth;
    }

    public int getAdHeight() {
        return adHeight;
    }

    public void setAdHeight(int adHeight) {
        this.adHeight = adHeight;
    }

    public long getMeasuredMilliseconds() {
        return measuredMilliseconds;
    }

    public void setMeasuredMilliseconds(long measuredMilliseconds) {
        this.measuredMilliseconds = measuredMilliseconds;
    }

    public long getInitTimeMilliseconds() {
        return initTimeMilliseconds;
    }

    public void setInitTimeMilliseconds(long initTimeMilliseconds) {
        this.initTimeMilliseconds = initTimeMilliseconds;
    }

    public RequestType getRequestType() {
        return type;
    }

    public void setRequestType(RequestType requestType) {
        this.type = requestType;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public long[] getBuckets() {
        return buckets;
    }

    public void setBuckets(long[] buckets) {
        this.buckets = buckets;
    }

    public String getImpressionId() {
        return impressionId;
    }

    public void setImpressionId(String impressionId) {
        this.impressionId = impressionId;
    }

    public boolean isNative() {
        return isNative;
    }

    public void setNative(boolean aNative) {
        // Among the request classes shown, only ViewedRequest sets this flag.
        isNative = aNative;
    }
}
