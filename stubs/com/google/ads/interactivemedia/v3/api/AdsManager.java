/*
 * Stand-in for the IMA SDK's com.google.ads.interactivemedia.v3.api.AdsManager. It holds no ad and
 * plays nothing by itself (init() and start() have nothing to load or play); a host drives it by firing
 * events to its listeners with fireAdEvent / fireAdError (call them on the main thread, as the
 * real SDK does).
 */
package com.google.ads.interactivemedia.v3.api;

import java.util.ArrayList;
import java.util.List;

public class AdsManager {
    private final List<AdEvent.AdEventListener> eventListeners = new ArrayList<AdEvent.AdEventListener>();
    private final List<AdErrorEvent.AdErrorListener> errorListeners = new ArrayList<AdErrorEvent.AdErrorListener>();

    public AdsManager() {
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.add(listener);
    }

    public void addAdEventListener(AdEvent.AdEventListener listener) {
        eventListeners.add(listener);
    }

    public void init() {
    }

    public void start() {
    }

    /** Drops every listener; later events reach no one. */
    public void destroy() {
        eventListeners.clear();
        errorListeners.clear();
    }

    /** Host side: delivers an event to every registered event listener, in order. */
    public void fireAdEvent(AdEvent event) {
        for (AdEvent.AdEventListener listener : new ArrayList<AdEvent.AdEventListener>(eventListeners)) {
            listener.onAdEvent(event);
        }
    }

    /** Host side: delivers an error to every registered error listener, in order. */
    public void fireAdError(AdErrorEvent event) {
        for (AdErrorEvent.AdErrorListener listener : new ArrayList<AdErrorEvent.AdErrorListener>(errorListeners)) {
            listener.onAdError(event);
        }
    }
}
