/*
 * Stand-in for the IMA SDK's com.google.ads.interactivemedia.v3.api.AdsRequest: the ad tag and the
 * display container of one request.
 */
package com.google.ads.interactivemedia.v3.api;

public class AdsRequest {
    AdDisplayContainer adDisplayContainer;
    String adTagUrl;

    AdsRequest() {
    }

    public void setAdDisplayContainer(AdDisplayContainer adDisplayContainer) {
        this.adDisplayContainer = adDisplayContainer;
    }

    public void setAdTagUrl(String adTagUrl) {
        this.adTagUrl = adTagUrl;
    }
}
