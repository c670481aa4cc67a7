package com.ixdenor.analytics.mobile.tracker;

import android.os.Build;

/**
 * The host's entry to the tracker: built with the partner code that marks every event, a listener
 * for the event JSON (may be null) and the debug switch; getTrackerManager() gives the
 * IMATrackerManager to hand each new IMA AdsManager to. Before KitKat, where WebView cannot
 * evaluate JavaScript, the manager does nothing.
 */
public final class IMAMoatPlugin {
    private final IMATrackerManager trackerManager;

    public IMAMoatPlugin(String partnerCode, PlaybackListener listener, boolean debug) {
        final DebugSettings debugSettings = new DebugSettings(debug);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            trackerManager = new AdEventTracker(
                    new TrackerSupplier(this, partnerCode, listener, debugSettings), debugSettings);
        } else {
            trackerManager = new NoOpTrackerManager();
        }
    }

    public IMATrackerManager getTrackerManager() {
        return trackerManager;
    }
}
