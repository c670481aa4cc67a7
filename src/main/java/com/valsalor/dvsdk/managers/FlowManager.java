package com.valsalor.dvsdk.managers;

import android.view.View;

import com.valsalor.dvsdk.threads.ViewabilityThread;
import com.valsalor.dvsdk.utils.FlowStateDefinition;

/**
 * Lifecycle of one inspected ad: load, start, pause and resume, and stop, plus video events that
 * carry the event's VAST tracking URL.
 */
public interface FlowManager {
    public void load();
    public void start(View adView, String trackingUrl);
    public void stop();
    public void paused(String trackingUrl);
    public void resumed(ViewabilityThread viewabilityThread);

    public void firstQuartile(String trackingUrl);
    public void midpoint(String trackingUrl);
    public void thirdQuartile(String trackingUrl);
    public void complete(String trackingUrl);
    public void mute(String trackingUrl);

    public void volumeChange();

    public void durationChange();

    public void linearChange();

    public void adImpression();

    public  BucketsManager getBucketsManager();

    /**
     * Replaces both collaborators. Implementations register themselves as the new thread's
     * callback.
     */
    public void setViewabilityThreadandBucketsManager(ViewabilityThread viewabilityThread, BucketsManager bucketsManager);

    FlowStateDefinition getStatus();
}
