package com.sellalia.common.util;

import android.os.Handler;
import android.os.Looper;

/** Task with retry delay settings, posted through a main thread handler. */
public final class DelayedTask
{
	/**
	 * Delays are in milliseconds. maxDelay 300000 is five minutes.
	 */
	public final int initialDelay = 1000;
	public final int maxDelay = 5*60*1000;
	public final int maxRetries = -1;
	/**
	 * Added to delay after each retry; -1 doubles it instead.
	 */
	public final int delayIncrement = -1;

	public final Runnable task;
	public int delay;

	public final Handler handler = new Handler(Looper.getMainLooper());

	public DelayedTask(Runnable task)
	{
		this.task = task;
		delay = initialDelay;
	}
}
