package com.valsalor.dvsdk.utils;

/**
 * Maps a viewable percentage (0 to 100) to the index of the time bucket it is counted in.
 */
public interface BucketsSelector
{

    int getBucket(float percent);
}
