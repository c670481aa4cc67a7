/*
 * Maps video player events onto the shared flow logic of FlowManagerImpl. start also begins
 * viewability inspection; quartile, volume and duration events each send the current bucket
 * snapshot tagged with a BucketsType; mute and pause report the orientation totals through
 * APIManager. Pausing cancels the scheduled viewability task and resuming schedules the new thread
 * at the bootstrap interval, so no checks run between a pause and the next resume.
 */
package com.valsalor.dvsdk.managers;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.threads.ViewabilityThread;
import com.valsalor.dvsdk.utils.BucketsSelector;
import com.valsalor.dvsdk.utils.LayoutTraverserUtil;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

import java.lang.ref.WeakReference;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Flow manager for videos
 */
public class VideoFlowManagerImpl extends FlowManagerImpl {

    public VideoFlowManagerImpl(Context context,
                                LocationService locationService,
                                APIManager apiManager,
                                ViewabilityThread viewabilityThread,
                                BucketsManager bucketsManager,
                                String apiKey,
                                BootstrapData bootstrapData,
                                ScheduledThreadPoolExecutor viewabilityExecutor,
                                ScheduledThreadPoolExecutor tagInjectionExecutor,
                                ScheduledThreadPoolExecutor viewSearchExecutor,
                                long initializedMs,
                                WeakReference<View> view,
                                WeakReference<Activity> activity,
                                RequestUrlBuilder requestUrlBuilder,
                                BucketsSelector bucketsSelector,
                                ViewabilityManager viewabilityManager,
                                LogsDispatcher logsDispatcher,
                                LayoutTraverserUtil layoutTraverserUtil,
                                ErrorManager errorManager,
                                int webViewsFoundCount, String adId) {
        // Every dependency passes unchanged to FlowManagerImpl, which holds the fields used below,
        // such as hashId, apiManager, bucketsManager and the executors.
        super(context, locationService, apiManager, viewabilityThread, bucketsManager, apiKey, bootstrapData, viewabilityExecutor, tagInjectionExecutor, viewSearchExecutor, initializedMs, view, activity, requestUrlBuilder, bucketsSelector, viewabilityManager, logsDispatcher, layoutTraverserUtil, errorManager, webViewsFoundCount, adId);
    }

    @Override
    public void start(View adView,
                      String trackingUrl) {
        // The parent start runs first, then viewability inspection begins.
        super.start(adView, trackingUrl);
        super.startViewabilityInspection();
    }

    @Override
    public void load() {
        super.load();
    }

    @Override
    public void mute(String trackingUrl) {
        super.mute(trackingUrl);
        // The totals sent with a mute are running totals since the buckets manager was created,
        // not since the last quartile.
        apiManager.executeMuteRequest(hashId, trackingUrl, bucketsManager.getViewablePortraitAccumulation(), bucketsManager.getViewableLandscapeAccumulation(),bucketsManager.getTotalPortraitAccumulation(), bucketsManager.getTotalLandscapeAccumulation());
    }

    @Override
    public void firstQuartile(String trackingUrl) {
        // With VideoBucketsManagerImpl each send also clears the seven buckets and the audio
        // counter, so each quartile report covers only the time since the previous report.
        if(bucketsManager != null)
            bucketsManager.sendBuckets(hashId, BucketsManager.BucketsType.FirstQuartileVideoBuckets, trackingUrl);
    }

    @Override
    public void midpoint(String trackingUrl) {
        if(bucketsManager != null)
            bucketsManager.sendBuckets(hashId, BucketsManager.BucketsType.MidQuartileVideoBuckets, trackingUrl);
    }

    @Override
    public void thirdQuartile(String trackingUrl) {
        if(bucketsManager != null)
            bucketsManager.sendBuckets(hashId, BucketsManager.BucketsType.ThirdQuartileVideoBuckets, trackingUrl);
    }

    @Override
    public void complete(String trackingUrl) {
        if(bucketsManager != null)
            bucketsManager.sendBuckets(hashId, BucketsManager.BucketsType.CompleteVideoBuckets, trackingUrl);
    }

    @Override
    public void adImpression() {
    }

    @Override
    public void volumeChange() {
        // Volume and duration changes carry no tracking URL, so an empty string is sent.
        if(bucketsManager != null)
            bucketsManager.sendBuckets(hashId, BucketsManager.BucketsType.VolumeChangedBuckets, "");
    }

    @Override
    public void durationChange() {
        if(bucketsManager != null)
            bucketsManager.sendBuckets(hashId, BucketsManager.BucketsType.DurationChangedBuckets, "");
    }

    @Override
    public void paused(String trackingUrl) {
        super.paused(trackingUrl);
        // With no scheduled task there is nothing to cancel and no pause request is sent.
        // cancel(true) also interrupts the task if it is running at that moment.
        if(scheduledViewabilityThread != null)
        {
            scheduledViewabilityThread.cancel(true);
            apiManager.executePauseRequest(hashId, trackingUrl, bucketsManager.getViewablePortraitAccumulation(), bucketsManager.getViewableLandscapeAccumulation(),bucketsManager.getTotalPortraitAccumulation(), bucketsManager.getTotalLandscapeAccumulation());
        }
    }

    @Override
    public void resumed(ViewabilityThread newViewabilityThread) {
        super.resumed(newViewabilityThread);
        // Storing the new future lets the next pause cancel it; the thread runs at once and then
        // every viewability interval, in milliseconds.
        this.viewabilityThread = newViewabilityThread;
        this.scheduledViewabilityThread = viewabilityExecutor.scheduleAtFixedRate(newViewabilityThread, 0, bootstrapData.getViewabilityInterval(), TimeUnit.MILLISECONDS);
    }
}
