/*
 * Builds a rising list of delays in milliseconds and posts one task to the main thread with the
 * next delay on each scheduleNext call. The constructors pick the bounds, and attempt indexes the
 * list.
 */
package com.sellalia.common.util;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

/** Utility class for use in reconnecting scenarios. Gradually increase time interval
 * between each attempt */
public class RetryBackoff
{
	private static final int[] defaultIntervals =
			new int[] { 1, 2, 4, 6, 10, 15 };
	private int[] intervals;
	public final Handler handler;
	public int attempt;
	private final Runnable task;

	private static int[] buildIntervals(int minDelay, int maxDelay)
	{
		int[] result;
		if (minDelay <= 0 && maxDelay <= 0)
		{
            result = new int[]{0};
		}
		else
		{
			final int lastIndex = defaultIntervals.length - 1;
			int leadIntervals;
			int resultLength;
			int multiplier;
			// With no minimum, slot 0 stays a 0 delay and the scale is maxDelay over the last base
			// step; e.g. (0, 15000) gives {0,1000,2000,4000,6000,10000,15000}.
			if (minDelay <= 0)
			{
				multiplier = Math.max(maxDelay / defaultIntervals[lastIndex], 1);
				leadIntervals = 1;
				resultLength = 2;
			}
			else
			{
				multiplier = minDelay;
				leadIntervals = 0;
				resultLength = 1;
			}
			// count scaled intervals below 'maxDelay'
			for (int i = 0; i <= lastIndex; i++)
			{
				if ((defaultIntervals[i]*multiplier) < maxDelay)
					resultLength++;
				else
					break;
			}

			int nextPeriod = defaultIntervals[lastIndex]*multiplier;
			// When every scaled step fits below maxDelay, the list keeps doubling the last one;
			// e.g. (5000, 1800000) adds 150000, 300000, 600000, 1200000, then 1800000.
			if (resultLength > defaultIntervals.length)
			{
				int period = nextPeriod * 2;
				while (period < maxDelay)
				{
					period *= 2;
					resultLength++;
				}
			}

			result = new int[resultLength];
			int leadEnd = Math.min(resultLength - 1, defaultIntervals.length);
			for (int i = 0; i < leadEnd; i++)
				result[i+leadIntervals] = defaultIntervals[i]*multiplier;
			for (int i = leadEnd, p = nextPeriod * 2; i < (resultLength - 1); i++, p *= 2)
                result[i + leadIntervals] = p;
			result[resultLength - 1] = maxDelay;
		}
		return result;
	}

	public RetryBackoff(@NonNull Runnable task)
	{
		this(task, buildIntervals(0, (defaultIntervals[defaultIntervals.length - 1]*1000)));
	}

	public RetryBackoff(@NonNull Runnable task, byte fast)
	{
		this(task, buildIntervals(5000, 30*60*1000));
	}

	private RetryBackoff(@NonNull Runnable task, @NonNull int... intervals)
	{
		if (intervals.length == 0)
			DebugLog.logInfo(RetryBackoff.class, "No incremental backoff interval specified");
		this.task = task;
		this.intervals = intervals;
		handler = new Handler(Looper.getMainLooper());
	}

	public final void scheduleNext()
	{
		// attempt stops at the last index, so later calls keep reusing the largest delay; setting
		// attempt to 0 starts over.
		handler.postDelayed(task, intervals[attempt]);
		if (attempt < (intervals.length - 1))
            attempt++;
	}
}
