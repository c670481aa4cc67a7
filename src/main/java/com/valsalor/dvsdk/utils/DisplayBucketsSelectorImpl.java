package com.valsalor.dvsdk.utils;

/**
 * Thirteen display buckets: 0 is fully visible, 1 to 10 are the ten-percent bands from 90-99 down
 * to 1-9, 11 is above zero but below one percent, and 12 is not visible.
 */
public class DisplayBucketsSelectorImpl implements BucketsSelector
{

    @Override
    public int getBucket(float percent)
    {
        if (percent <= 0)
        {
            return 12;
        }
        if (percent >= 100)
        {
            return 0;
        }
        if (percent < 1)
        {
            return 11;
        }
        return 10 - (int) (percent / 10);
    }
}
