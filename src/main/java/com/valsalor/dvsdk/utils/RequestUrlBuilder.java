package com.valsalor.dvsdk.utils;

import com.valsalor.dvsdk.entities.BootstrapData;

/**
 * An interface that defines all the methods that forms and format the data before sending it to the server.
 */
public interface RequestUrlBuilder
{

    /**
     * Saves an external BootstrapData object with all the info that are needed in building the URL.
     * @param bootstrapData - a BootstrapData object that contains all info from BootstrapServer.
     */
    void setBootstrapData(BootstrapData bootstrapData);

    /**
     * The method builds the url which sends to the Bootstrap server.
     * @param apiKey - the api key sent with the bootstrap call.
     * @return - the url contains the parameters for the Bootstrap request.
     */
    String buildBootstrapUrl(String apiKey);


    /**
     * The method builds the url which sends to TpsServer on visit call.
     * @param apiKey - the api key representing the publisher.
     * @param appViewabilityEstimation the app viewability estimation.
     * @param windowName the topmost current window name.
     * @param viewState the view state of the window.
     * @param jsetEnabled whether JavaScript is enabled.
     * @param longitude the longitude point of the device's geo location if available.
     * @param latitude the latitude point of the device's geo location if available.
     * @return the url contains the parameters for the visit request.
     */
    String buildVisitUrl(String apiKey, String appViewabilityEstimation, String windowName, int viewState, boolean jsetEnabled, double longitude,
                         double latitude);


    /**
     * The method builds the url which sends to TpsServer on View Measured
     * @param imp -- the Implementation Id which has been obtained from the Bootstrap Response.
     * @param adWidth -- the width of the ad.
     * @param adHeight -- the height of the ad.
     * @param adServer -- extra ad server parameters appended to the query.
     * @param ismsViewability the time in milliseconds until measurement.
     * @param longitude the longitude point of the device's geo location if available.
     * @param latitude the latitude point of the device's geo location if available.
     * @param vmsPortrait viewable accumulation in portrait
     * @param vmsLandscape viewable accumulation in landscape
     * @param tmsPortrait total accumulation in portrait
     * @param tmsLandscape total accumulation in landscape
     * @return the url.
     */
    String buildMeasuredUrl(String imp, int adWidth, int adHeight, String adServer,
                       long ismsViewability, double longitude, double latitude, long vmsPortrait, long vmsLandscape,
                            long tmsPortrait, long tmsLandscape);

    /**
     * The method builds the url with all the parameters for the event mute called by the client.
     * @param imp -- the Implementation Id which has been obtained from the Bootstrap Response.
     * @param adServer -- extra ad server parameters appended to the query.
     * @param longitude the longitude point of the device's geo location if available.
     * @param latitude the latitude point of the device's geo location if available.
     * @param vmsPortrait viewable accumulation in portrait
     * @param vmsLandscape viewable accumulation in landscape
     * @param tmsPortrait total accumulation in portrait
     * @param tmsLandscape total accumulation in landscape
     * @return the url.
     */
    String buildMuteUrl
            (String imp, String adServer, double longitude, double latitude, long vmsPortrait, long vmsLandscape,
             long tmsPortrait, long tmsLandscape);

    /**
     * The method builds the url with all the parameters for the event start called by the client.
     * @param imp -- the Implementation Id which has been obtained from the Bootstrap Response.
     * @param adServer -- extra ad server parameters appended to the query.
     * @param longitude the longitude point of the device's geo location if available.
     * @param latitude the latitude point of the device's geo location if available.
     * @param vmsPortrait viewable accumulation in portrait
     * @param vmsLandscape viewable accumulation in landscape
     * @param tmsPortrait total accumulation in portrait
     * @param tmsLandscape total accumulation in landscape
     * @return the url.
     */
    String buildStartUrl
            (String imp, String adServer, double longitude, double latitude, long vmsPortrait, long vmsLandscape,
             long tmsPortrait, long tmsLandscape);


    /**
     * The method builds the url with all the parameters for the event pause called by the client.
     * @param imp -- the Implementation Id which has been obtained from the Bootstrap Response.
     * @param adServer -- extra ad server parameters appended to the query.
     * @param longitude the longitude point of the device's geo location if available.
     * @param latitude the latitude point of the device's geo location if available.
     * @param vmsPortrait viewable accumulation in portrait
     * @param vmsLandscape viewable accumulation in landscape
     * @param tmsPortrait total accumulation in portrait
     * @param tmsLandscape total accumulation in landscape
     * @return the url.
     */
    String buildPauseUrl
            (String imp, String adServer, double longitude, double latitude, long vmsPortrait, long vmsLandscape,
             long tmsPortrait, long tmsLandscape);


    /**
     * The method builds the url which sends to TpsServer on View Measured
     * @param imp -- the Implementation Id which has been obtained from the Bootstrap Response.
     * @param measuredTime -- the time that the ground ad got reported to be viewed.
     * @param ismsViewability the time in milliseconds until measurement.
     * @param longitude the longitude point of the device's geo location if available.
     * @param latitude the latitude point of the device's geo location if available.
     * @param vmsPortrait viewable accumulation in portrait
     * @param vmsLandscape viewable accumulation in landscape
     * @param tmsPortrait total accumulation in portrait
     * @param tmsLandscape total accumulation in landscape
     * @param isInForeground the app state flag sent with the event.
     *@return -- the url.
     */
    String buildViewedUrl(String imp, long measuredTime, long ismsViewability, double longitude, double latitude,
                          long vmsPortrait, long vmsLandscape, long tmsPortrait, long tmsLandscape,
                          boolean isInForeground);


    /**
     * The method builds the url which sends to TpsServer on View Measured
     * @param imp -- the Implementation Id which has been obtained from the Bootstrap Response.
     * @param ismsViewability the time in milliseconds until measurement.
     * @param buckets an array with the times from each state.
     * @param longitude the longitude point of the device's geo location if available.
     * @param latitude the latitude point of the device's geo location if available.
     * @param vmsPortrait viewable accumulation in portrait
     * @param vmsLandscape viewable accumulation in landscape
     * @param tmsPortrait total accumulation in portrait
     * @param tmsLandscape total accumulation in landscape
     * @return the url.
     */
    String buildBucketsUrl(String imp, long ismsViewability, long[] buckets, double longitude, double latitude,
                          long vmsPortrait, long vmsLandscape, long tmsPortrait, long tmsLandscape);

    /**
     * The method builds the url for video buckets
     * @param imp -- the Implementation Id which has been obtained from the Bootstrap Response.
     * @param qNumber -- Quartile indicates which milestone we are at
     * @param ismsViewability the time in milliseconds until measurement.
     * @param buckets an array with the times from each state.
     * @param adMs the total Ms of the current segment (q1 - the first ¼ of the video time, q2 -second quartile, etc.).
     * @param adServer extra ad server parameters appended to the query.
     * @param longitude the longitude point of the device's geo location if available.
     * @param latitude the latitude point of the device's geo location if available.
     * @param vmsPortrait viewable accumulation in portrait
     * @param vmsLandscape viewable accumulation in landscape
     * @param tmsPortrait total accumulation in portrait
     * @param tmsLandscape total accumulation in landscape
     * @return the url.
     */
    String buildVideoBucketsUrl(String imp, int qNumber, long ismsViewability, long[] buckets, long adMs, String adServer, double longitude, double latitude,
                                long vmsPortrait, long vmsLandscape, long tmsPortrait, long tmsLandscape);


    /**
     * The method builds the url which sends to TpsServer on sync
     * @param dvTagImpId -- the impression id sent as impid.
     * @param companionImpressionId -- the companion impression id.
     * @param longitude the longitude point of the device's geo location if available.
     * @param latitude the latitude point of the device's geo location if available.
     * @return the url.
     */
    String buildSyncUrl(String dvTagImpId, String companionImpressionId, double longitude, double latitude);


    /**
     * Builds the url that reports an error to TPS
     * @param imp -- the Implementation Id which has been obtained from the Bootstrap Response.
     * @param longitude the longitude point of the device's geo location if available.
     * @param latitude the latitude point of the device's geo location if available.
     * @param errorMsg the message to send to the server
     * @param errorTime the time of the error
     * @return the url.
     */
    String buildErrorUrl(String imp, long errorTime, String errorMsg, double longitude, double latitude);


    /**
     * Fetches the the advertising id (GAID) from GPS Services.
     */
    void fetchAdvertising();

}
