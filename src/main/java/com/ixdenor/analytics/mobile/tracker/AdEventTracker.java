/*
 * Listens to IMA SDK ad events and forwards them to one VideoAdTracker per ad. onNewAdsManager has
 * to come first: it drops old trackers, registers this listener and keeps the ad container weakly.
 * A LOADED event creates a tracker keyed by ad id and pod position. Mapped events are translated
 * to MoatAdEventType and sent to that ad's tracker. CONTENT_RESUME_REQUESTED or ALL_ADS_COMPLETED
 * drops all trackers. Exceptions from creating or dispatching are reported, not thrown back to the
 * SDK.
 */
package com.ixdenor.analytics.mobile.tracker;

import android.view.View;

import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventListener;
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.ixdenor.analytics.mobile.dfy.base.exception.ExceptionHandler;
import com.ixdenor.analytics.mobile.dfy.base.functional.ValueSupplier;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class AdEventTracker implements AdEventListener, IMATrackerManager {

    public AdEventTracker(ValueSupplier<VideoAdTracker> trackerSupplier, DebugSettings debugSettings) {
        this.trackerSupplier = trackerSupplier;
        trackers = new HashMap<String, VideoAdTracker>();
        this.debugSettings = debugSettings;
        initEventMap();
        log("Initialized.");
    }

    /**
     * Ad id "abc" at pod position 2 gives "abc@2", so the same id in two pod slots gets separate
     * trackers.
     */
    private String adKey(Ad ad) {
        int position = ad.getAdPodInfo().getAdPosition();
        return String.format("%s@%d", ad.getAdId(), position);
    }

    /**
     * onAdEvent sends only the types in this map to handleEvent, so every lookup there finds a
     * Moat type.
     */
    private void initEventMap() {
        // Build mapping of IMA SDK AdEventType -> MoatAdEventType
        eventTypeMap = new HashMap<AdEventType, MoatAdEventType>();

        eventTypeMap.put(
                AdEvent.AdEventType.STARTED,
                MoatAdEventType.AD_EVT_START);

        eventTypeMap.put(
                AdEventType.FIRST_QUARTILE,
                MoatAdEventType.AD_EVT_FIRST_QUARTILE);
        eventTypeMap.put(
                AdEventType.MIDPOINT,
                MoatAdEventType.AD_EVT_MID_POINT);
        eventTypeMap.put(
                AdEventType.THIRD_QUARTILE,
                MoatAdEventType.AD_EVT_THIRD_QUARTILE);

        eventTypeMap.put(
                AdEventType.COMPLETED,
                MoatAdEventType.AD_EVT_COMPLETE);
        eventTypeMap.put(
                AdEventType.SKIPPED,
                MoatAdEventType.AD_EVT_SKIPPED);

        eventTypeMap.put(
                AdEventType.PAUSED,
                MoatAdEventType.AD_EVT_PAUSED);

        eventTypeMap.put(
                AdEventType.RESUMED,
                MoatAdEventType.AD_EVT_PLAYING);
    }

    private void handleEvent(final AdEvent event) {
        final String key = adKey(event.getAd());
        final AdEventType eventType = event.getType();
        log("Handling IMA SDK event " + eventType + " for ad " + key);
        final MoatAdEventType moatEventType = eventTypeMap.get(eventType);
        // Events for an ad without a tracker, such as one whose LOADED came while the container
        // view was gone, are only logged.
        final VideoAdTracker tracker = trackers.get(key);
        if (tracker != null) {
            log("Dispatching IMA SDK event " + eventType + " for ad " + key);
            // IMA events carry no playhead here, so TIME_UNAVAILABLE is passed.
            tracker.dispatchEvent(new MoatAdEvent(moatEventType, MoatAdEvent.TIME_UNAVAILABLE));
        } else {
            log("No tracker for ad " + key);
        }
    }

    private void log(final String msg) {
        debugSettings.isDebugEnabled();
    }

    /**
     * Only level3 (the ad id) and zMoatAdTitle vary; every other key, and a null title, is filled
     * with "-".
     */
    private Map<String, String> adMetadata(Ad ad) {
        Map<String, String> metadata = new HashMap<String, String>();
        String title = ad.getTitle();
        metadata.put("level1", "-");
        metadata.put("level2", "-");
        metadata.put("level3", ad.getAdId());
        metadata.put("level4", "-");
        metadata.put("slicer1", "-");
        metadata.put("slicer2", "-");
        metadata.put("zMoatAdTitle", title == null ? "-" : title);
        return metadata;
    }

    /**
     * Removes every entry; nothing else is called on the removed trackers.
     */
    private void clearTrackers() {
        // Clear trackers
        for (Iterator<Map.Entry<String, VideoAdTracker>> it = trackers.entrySet().iterator();
             it.hasNext(); ) {
            it.next();
            it.remove();
        }
    }

    private void createTracker(final AdEvent event) {
        log("Attempting to create new tracker for ad.");
        // If onNewAdsManager has not run yet, baseView is null and this throws; onAdEvent reports
        // the exception.
        if (baseView.get() == null) {
            log("baseView is null, not creating tracker.");
        } else {
            final Ad ad = event.getAd();
            final String key = adKey(ad);
            // Each LOADED event gets a new tracker, and a repeated key replaces the earlier
            // tracker in the map.
            VideoAdTracker t = trackerSupplier.get();
            t.trackVideoAd(adMetadata(ad), ad, baseView.get());
            trackers.put(key, t);

            log("Created new tracker for ad " + key);
        }
    }

    @Override
    public void onAdEvent(final AdEvent event) {
        log("Received IMA SDK event " + event.getType());
        final AdEventType eventType = event.getType();
        // LOADED is not in eventTypeMap, so it has to be tested on its own before the map lookup.
        if (eventType == AdEventType.LOADED) {
            try {
                createTracker(event);
            } catch (Exception ex) {
                ExceptionHandler.report(ex);
            }
        } else if (eventTypeMap.containsKey(eventType)) {
            try {
                handleEvent(event);
            } catch (Exception ex) {
                ExceptionHandler.report(ex);
            }
        } else if ((eventType == AdEventType.CONTENT_RESUME_REQUESTED)
                || (eventType == AdEventType.ALL_ADS_COMPLETED)) {
            log("Received final event. Clearing trackers.");
            clearTrackers();
        }
    }

    @Override
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    @Override
    public void onNewAdsManager(AdsManager adsManager, View adContainer) {
        log("onNewAdsManager called with adsManager " + adsManager.toString() + " and view "
                + (adContainer != null ? adContainer.getClass().getSimpleName()
                + "@" + adContainer.hashCode() : "null"));
        // Trackers from the previous ads manager are dropped before listening to the new one.
        clearTrackers();
        adsManager.addAdEventListener(this);
        // A weak reference does not keep the view alive; a null or collected container blocks
        // tracker creation.
        baseView = new WeakReference<View>(adContainer);
    }

    private boolean debug = false;
    private final ValueSupplier<VideoAdTracker> trackerSupplier;
    private Map<AdEventType, MoatAdEventType> eventTypeMap;
    /**
     * Keyed by adKey; filled on LOADED and emptied on final events or a new ads manager.
     */
    private Map<String, VideoAdTracker> trackers;
    private final DebugSettings debugSettings;
    /**
     * Null until onNewAdsManager runs.
     */
    private WeakReference<View> baseView;
}
