package com.valsalor.dvsdk.utils;

/**
 * Seven video buckets: 0 is fully visible, 1 to 5 are the twenty-percent bands from 80-99 down to
 * 1-19, and 6 is not visible.
 */
public class VideoBucketsSelectorImpl implements BucketsSelector
{

    @Override
    public int getBucket(float percent)
    {
        if (percent <= 0)
        {
            return 6;
        }
        if (percent >= 100)
        {
            return 0;
        }
        return 5 - (int) (percent / 20);
    }
}
