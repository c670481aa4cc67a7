/*
 * Stand-in for the IMA SDK's com.google.ads.interactivemedia.v3.api.AdEvent, its listener and its
 * event types (those the project uses). A host fires these through AdsManager.fireAdEvent.
 */
package com.google.ads.interactivemedia.v3.api;

import java.util.Hashtable;
import java.util.Map;

public class AdEvent {
    private final AdEventType type;
    private final Ad ad;
    private final Map<String, String> adData;

    /**
     * adData may be null. It is kept in a Hashtable, which callers may also read as a
     * java.util.Dictionary.
     */
    public AdEvent(AdEventType type, Ad ad, Map<String, String> adData) {
        this.type = type;
        this.ad = ad;
        this.adData = adData == null ? null : new Hashtable<String, String>(adData);
    }

    public AdEventType getType() {
        return type;
    }

    public Ad getAd() {
        return ad;
    }

    public Map<String, String> getAdData() {
        return adData;
    }

    public interface AdEventListener {
        void onAdEvent(AdEvent adEvent);
    }

    public enum AdEventType {
        LOADED,
        STARTED,
        FIRST_QUARTILE,
        MIDPOINT,
        THIRD_QUARTILE,
        COMPLETED,
        SKIPPED,
        PAUSED,
        RESUMED,
        CONTENT_RESUME_REQUESTED,
        ALL_ADS_COMPLETED
    }
}
