/*
 * Shared constants: a debug switch, the server endpoints that request URLs are built from, and the
 * names of video ad events.
 */
package com.valsalor.dvsdk.utils;

public class Constants
{

    public static final boolean DEBUG_MODE = true;

    public static final String BOOTSTRAP_URL = "https://tps.valsalor.com/mobinit.json";
    public static final String VISIT_URL = "/mobVisit.json";
    public static final String REPORT_URL = "/event.gif";

    // Video Events
    public static final String AD_VIDEO_START = "start";
    public static final String AD_VIDEO_FIRST_QUARTILE = "firstQuartile";
    public static final String AD_VIDEO_THIRD_QUARTILE = "thirdQuartile";
    public static final String AD_VIDEO_MIDPOINT = "midpoint";
    public static final String AD_VIDEO_COMPLETE = "complete";
    public static final String AD_VIDEO_MUTE = "mute";
    public static final String AD_VIDEO_PAUSE = "pause";


}
