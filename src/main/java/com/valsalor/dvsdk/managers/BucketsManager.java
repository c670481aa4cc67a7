package com.valsalor.dvsdk.managers;

/**
 * Accumulates viewability time in buckets for one ad and sends them.
 */
public interface BucketsManager {

    /**
     * Kind of bucket report. Stored by ordinal (RequestService keeps the quarter number 1-4,
     * which maps back onto the quartile types), so the order must stay.
     */
    enum BucketsType {
        DisplayBuckets,
        FirstQuartileVideoBuckets,
        MidQuartileVideoBuckets,
        ThirdQuartileVideoBuckets,
        CompleteVideoBuckets,
        VolumeChangedBuckets,
        DurationChangedBuckets;

        public static BucketsType fromInteger(int value) {
            return values()[value];
        }
    }

    long getViewablePortraitAccumulation();

    long getViewableLandscapeAccumulation();

    long getTotalPortraitAccumulation();

    long getTotalLandscapeAccumulation();

    boolean recordBuckets(float percent, boolean hasAudio, int viewId);

    void sendBuckets(int viewId, BucketsType bucketsType, String eventData);
}
