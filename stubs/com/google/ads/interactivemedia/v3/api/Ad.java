/*
 * Stand-in for the IMA SDK's com.google.ads.interactivemedia.v3.api.Ad: the values of one ad. The
 * stand-in serves no ads; a host that drives an AdsManager builds its Ad itself.
 */
package com.google.ads.interactivemedia.v3.api;

public class Ad {
    private final String adId;
    private final String title;
    private final double duration;
    private final int width;
    private final int height;
    private final AdPodInfo adPodInfo;

    public Ad(String adId, String title, double duration, int width, int height, AdPodInfo adPodInfo) {
        this.adId = adId;
        this.title = title;
        this.duration = duration;
        this.width = width;
        this.height = height;
        this.adPodInfo = adPodInfo;
    }

    public String getAdId() {
        return adId;
    }

    public String getTitle() {
        return title;
    }

    /** Duration in seconds. */
    public double getDuration() {
        return duration;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public AdPodInfo getAdPodInfo() {
        return adPodInfo;
    }
}
