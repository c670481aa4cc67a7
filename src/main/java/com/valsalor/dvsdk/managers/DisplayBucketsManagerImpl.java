package com.valsalor.dvsdk.managers;

import android.app.Activity;
import android.content.res.Configuration;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.utils.BucketsSelector;
import com.valsalor.dvsdk.utils.LogsDispatcher;

/**
 * Accumulates viewable and total time per orientation, one viewability interval per recordBuckets
 * call, and never resets it.
 */
public class DisplayBucketsManagerImpl implements BucketsManager {

    private final Activity activity;
    private final BootstrapData bootstrapData;
    private final APIManager apiManager;
    private final BucketsSelector bucketsSelector;
    private final LogsDispatcher logsDispatcher;

    private long[] viewabilityBuckets;

    private long viewablePortraitAccumulation;
    private long totalPortraitAccumulation;
    private long viewableLandscapeAccumulation;
    private long totalLandscapeAccumulation;

    public long getViewablePortraitAccumulation() {
        return viewablePortraitAccumulation;
    }

    public long getTotalPortraitAccumulation() {
        return totalPortraitAccumulation;
    }

    public long getViewableLandscapeAccumulation() {
        return viewableLandscapeAccumulation;
    }

    public long getTotalLandscapeAccumulation() {
        return totalLandscapeAccumulation;
    }

    public DisplayBucketsManagerImpl(Activity activity, BootstrapData bootstrapData, APIManager apiManager, BucketsSelector bucketsSelector, LogsDispatcher logsDispatcher) {
        this.bootstrapData = bootstrapData;
        this.apiManager = apiManager;
        this.bucketsSelector = bucketsSelector;
        this.logsDispatcher = logsDispatcher;
        this.activity = activity;

        // Index 12 is treated as the not-visible bucket.
        this.viewabilityBuckets = new long[13];

        this.viewablePortraitAccumulation = 0;
        this.totalPortraitAccumulation = 0;

        this.viewableLandscapeAccumulation = 0;
        this.totalLandscapeAccumulation = 0;

    }

    public boolean recordBuckets(float percent, boolean hasAudio, int viewId) {

        // The bucket is chosen from the raw percent before the zero override below. A zero percent
        // still adds time to whatever bucket the selector returns.
        int bucketIndex = this.bucketsSelector.getBucket(percent);
        this.viewabilityBuckets[bucketIndex] += this.bootstrapData.getViewabilityInterval();

        // a zero percent is treated as the last (not visible) bucket
        if (percent == 0) {
            bucketIndex = 12;
        }

        // Viewable time counts only when the percent is at least 50 and the bucket is not 12.
        // Example: an interval of 100 in portrait with percentages 60, 60 and 0 gives 200 viewable
        // and 300 total.
        if (bucketIndex != 12 && percent >= 50) {

            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                this.viewablePortraitAccumulation += this.bootstrapData.getViewabilityInterval();
            } else {
                this.viewableLandscapeAccumulation += this.bootstrapData.getViewabilityInterval();
            }
        }

        // Total time grows on every call, visible or not. Orientation is read again here.
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.totalPortraitAccumulation += this.bootstrapData.getViewabilityInterval();
        } else {
            this.totalLandscapeAccumulation += this.bootstrapData.getViewabilityInterval();
        }

        this.logsDispatcher.dispatchBucketsEvent(this.viewabilityBuckets, viewId);
        // False for a zero percent or bucket 12, true otherwise.
        return bucketIndex != 12;
    }

    @Override
    public void sendBuckets(int viewId, BucketsType bucketsType, String eventData) {
        // bucketsType and eventData are not used. The totals sent are everything recorded
        // since construction.
        this.apiManager.executeDisplayBucketsRequest(viewId, this.viewabilityBuckets, this.viewablePortraitAccumulation, this.viewableLandscapeAccumulation, this.totalPortraitAccumulation, this.totalLandscapeAccumulation);
    }
}
