package com.ixdenor.analytics.mobile.tracker;

import android.view.View;

import com.google.ads.interactivemedia.v3.api.AdsManager;

/**
 * Entry point for a host: hand it each new IMA ads manager and the view the ads play in.
 */
public interface IMATrackerManager {
    void setDebug(boolean debug);

    void onNewAdsManager(AdsManager adsManager, View adContainer);
}
