package com.valsalor.dvsdk.managers;

import android.view.View;

import com.valsalor.dvsdk.threads.ViewabilityThread;
import com.valsalor.dvsdk.utils.FlowStateDefinition;

/**
 * Lifecycle of one inspected ad: load, start, pause and resume, and stop, plus video progress
 * events that carry the time left as a string.
 */
public interface FlowManager {
    public void load();
    public void start(View adView, String browserUrl);
    public void stop();
    public void paused(String timeLeft);
    public void resumed(ViewabilityThread viewabilityThread);

    public void firstQuartile(String timeLeft);
    public void midpoint(String timeLeft);
    public void thirdQuartile(String timeLeft);
    public void complete(String timeLeft);
    public void mute(String timeLeft);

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
