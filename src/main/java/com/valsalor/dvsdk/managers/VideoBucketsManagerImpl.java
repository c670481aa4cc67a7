/*
 * Collects time-in-view for a video ad into seven viewability buckets, an audio counter and four
 * orientation totals. recordBuckets runs once per viewability check and adds one viewability
 * interval to the counters that match the visible percentage and the current orientation.
 * sendBuckets passes everything to APIManager, then zeroes the buckets and audio counter, while
 * the orientation totals keep growing for the life of the manager.
 */
package com.valsalor.dvsdk.managers;

import android.app.Activity;
import android.content.res.Configuration;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.utils.BucketsSelector;
import com.valsalor.dvsdk.utils.LogsDispatcher;

/**
 * Bucket manager for Video
 */
public class VideoBucketsManagerImpl implements BucketsManager {
    private final BootstrapData bootstrapData;
    private final APIManager apiManager;
    private final BucketsSelector bucketsSelector;
    private final LogsDispatcher logDispatcher;
    private final Activity activity;
    private long audioBucket;
    /**
     * Indexed by BucketsSelector.getBucket, whose result must be 0 to 6 for this seven-entry
     * array.
     */
    private long[] viewabilityBuckets;
    /**
     * The four accumulations are sums of viewability intervals, which VideoFlowManagerImpl
     * schedules in milliseconds; they are never reset, so every report carries the running total.
     */
    private long viewablePortraitAccumulation;
    private long totalPortraitAccumulation;
    private long viewableLandscapeAccumulation;
    private long totalLandscapeAccumulation;

    @Override
    public long getViewablePortraitAccumulation() { return viewablePortraitAccumulation; }

    @Override
    public long getTotalPortraitAccumulation() { return totalPortraitAccumulation; }

    @Override
    public long getViewableLandscapeAccumulation() { return viewableLandscapeAccumulation; }

    @Override
    public long getTotalLandscapeAccumulation() { return totalLandscapeAccumulation; }

    public VideoBucketsManagerImpl(final Activity activity,
                                   final BootstrapData bootstrapData,
                                   final APIManager apiManager,
                                   final BucketsSelector bucketsSelector,
                                   final LogsDispatcher logDispatcher)
    {
        this.bootstrapData = bootstrapData;
        this.apiManager = apiManager;
        this.bucketsSelector = bucketsSelector;
        this.logDispatcher = logDispatcher;
        this.viewabilityBuckets = new long[7];
        this.activity = activity;
        this.viewablePortraitAccumulation = 0;
        this.totalPortraitAccumulation = 0;
        this.viewableLandscapeAccumulation = 0;
        this.totalLandscapeAccumulation = 0;
    }

    @Override
    public boolean recordBuckets(final float percent,
                                 final boolean hasAudio,
                                 final int viewId) {
        // Example with a 100 ms interval in portrait: percent 60 adds 100 to its bucket, to
        // viewablePortrait and to totalPortrait and returns true; percent 0 adds 100 to the bucket
        // for 0 and to totalPortrait only, then returns false.
        boolean visible = true;
        int bucketIndex = bucketsSelector.getBucket(percent);
        viewabilityBuckets[bucketIndex]+= bootstrapData.getViewabilityInterval();
        // 12 marks a zero reading here; the bucket array was already updated, so zero still counts
        // in its bucket.
        if(percent == 0.0f)
            bucketIndex = 12;
        if (hasAudio)
            audioBucket += bootstrapData.getViewabilityInterval();

        if (bucketIndex != 12 && percent >= 50)
        {
            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                viewablePortraitAccumulation += bootstrapData.getViewabilityInterval();
            else
                viewableLandscapeAccumulation += bootstrapData.getViewabilityInterval();
        }

        // Orientation is read on each call, so a rotation during playback splits the totals
        // between portrait and landscape.
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            totalPortraitAccumulation += bootstrapData.getViewabilityInterval();
        else
            totalLandscapeAccumulation += bootstrapData.getViewabilityInterval();

        logDispatcher.dispatchBucketsEvent(viewabilityBuckets, viewId);
        // visible stays true unless bucketIndex was set to 12 for a zero percent.
        if(bucketIndex == 12)
            visible = false;

        return visible;
    }

    @Override
    public void sendBuckets(final int hashId,
                            final BucketsManager.BucketsType type,
                            final String trackingUrl) {
        apiManager.executeVideoBucketsRequest(hashId, viewabilityBuckets, audioBucket, trackingUrl, type, viewablePortraitAccumulation, viewableLandscapeAccumulation, totalPortraitAccumulation, totalLandscapeAccumulation);

        // Only the buckets and the audio counter restart for the next report.
        for (int counter = 0; counter < 7; counter++)
        {
            viewabilityBuckets[counter] = 0;
        }
        audioBucket = 0;
    }
}
