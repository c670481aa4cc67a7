/*
 * Holds the settings for new trackers. Each get or createTracker returns what
 * TrackerProxyFactory.create builds from three inputs: the debug settings, a new TrackerProvider
 * that makes ImaVideoAdTrackers from these fields, and a VideoAdTrackerInfo describing the
 * interface.
 */
package com.ixdenor.analytics.mobile.tracker;

import com.ixdenor.analytics.mobile.dfy.base.functional.ValueSupplier;

class TrackerSupplier implements ValueSupplier<VideoAdTracker> {
    final IMAMoatPlugin plugin;
    final String partnerCode;
    final PlaybackListener listener;
    final DebugSettings options;

    TrackerSupplier(IMAMoatPlugin plugin, String partnerCode, PlaybackListener listener,
                           DebugSettings options) {
        this.plugin = plugin;
        this.partnerCode = partnerCode;
        this.listener = listener;
        this.options = options;
    }

    public VideoAdTracker createTracker() {
        final TrackerProvider provider = new TrackerProvider(this);
        return TrackerProxyFactory.create(
                options, provider, new VideoAdTrackerInfo());
    }

    @Override
    public VideoAdTracker get() {
        return createTracker();
    }
}
