/*
 * Stand-in for the IMA SDK's com.google.ads.interactivemedia.v3.api.AdPodInfo: where an ad sits in
 * its pod.
 */
package com.google.ads.interactivemedia.v3.api;

public class AdPodInfo {
    private final int adPosition;

    public AdPodInfo(int adPosition) {
        this.adPosition = adPosition;
    }

    /** 1-based position of the ad in its pod. */
    public int getAdPosition() {
        return adPosition;
    }
}
