/*
 * IMATrackerManager whose methods do nothing, so ads managers passed to it are neither listened to
 * nor tracked.
 */
package com.ixdenor.analytics.mobile.tracker;

import android.view.View;

import com.google.ads.interactivemedia.v3.api.AdsManager;

class NoOpTrackerManager implements IMATrackerManager {
    @Override
    public void setDebug(boolean debug) {
        // Do nothing
    }

    @Override
    public void onNewAdsManager(AdsManager adsManager, View adContainer) {
        // Do nothing
    }
}
