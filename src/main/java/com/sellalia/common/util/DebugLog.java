package com.sellalia.common.util;

import com.sellalia.common.analytics.AnalyticsTracker;

import java.util.HashSet;

/** Debug logging helpers. Debug and trace messages can be filtered
 *  by class through include/exclude sets. */
public final class DebugLog
{
	public static final boolean debugEnabled =
			Environment2.enabled;

	/**
	 * Both sets are matched against Class objects by contains.
	 */
	private static HashSet<Object> includeTags;
	private static HashSet<Object> excludeTags;

	/*---- internals */

	private static boolean isIncluded(Class<?> cl)
	{
		// A null set means no filtering. Exclusion wins over inclusion.
		return (includeTags == null || includeTags.contains(cl)) &&
				(excludeTags == null || !excludeTags.contains(cl));
	}

	/** Forward message to analytics when debug log is disabled. */
	public static void log(Class<?> cl, String message)
	{
		// With debug disabled, the message goes to AnalyticsTracker.
		if (debugEnabled)
		{
			final String tag = cl.getSimpleName();
		}
		else
			AnalyticsTracker.logMessage(message);
	}

	/** Forward exception to analytics when debug log is disabled. */
	public static void logException(Class<?> cl, String message, Throwable th)
	{
		if (debugEnabled)
		{
			final String tag = cl.getSimpleName();
		}
		else
			AnalyticsTracker.logException(message, Thread.currentThread().getName(), th);
	}

	/** Forward exception to analytics when debug log is disabled. */
	public static void logTaggedException(TaggedSource source, String message, Throwable th)
	{
		if (debugEnabled)
		{
			final String tag = source.name();
		}
		else
			AnalyticsTracker.logException(message, Thread.currentThread().getName(), th);
	}

	/** Information message; only the tag is resolved when debug log is enabled. */
	public static void logInfo(Class<?> cl, String message)
	{
		// Null messages are ignored.
		if (debugEnabled && (message != null))
		{
			final String tag = cl.getSimpleName();
		}
	}

	/** Warning message; only the tag is resolved when debug log is enabled. */
	public static void logWarn(Class<?> cl, String message)
	{
		if (debugEnabled && (message != null))
		{
			final String tag = cl.getSimpleName();
		}
	}

	/** Debug message; only the tag is resolved when debug log is enabled and the class is included. */
	public static void logDebug(Class<?> cl, String message)
	{
		if (debugEnabled && ((message != null) && isIncluded(cl)))
		{
			final String tag = cl.getSimpleName();
		}
	}

	/** Trace message; only the tag is resolved when debug log is enabled and the class is included. */
	public static void logTrace(Class<?> cl, String message)
	{
		if (debugEnabled && ((message != null) && isIncluded(cl)))
		{
			final String tag = cl.getSimpleName();
		}
	}

	/**
	 * Lets non-class sources, such as enums, supply a tag through name().
	 */
	public interface TaggedSource
	{
		String name();
	}
}
