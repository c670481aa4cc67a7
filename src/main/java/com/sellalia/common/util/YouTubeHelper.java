/*
 * Reports whether YouTube playback support is on the device by checking the YouTube API service
 * and the Play installation. Each result is cached in a static Boolean, so later calls skip the
 * check until refresh is true. It also decides whether content has to go through the YouTube
 * player instead of being played as a direct stream.
 */
package com.sellalia.common.util;

import android.content.Context;

import com.sellalia.common.analytics.AnalyticsTracker;
import com.sellalia.common.network.content.Content;
import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;

import java.util.Locale;
import java.util.regex.Pattern;

public abstract class YouTubeHelper {
	
	/**
	 * Null means the check has not run yet; a non-null value is returned without checking again.
	 */
	private static Boolean youTubeApiAvailable, playServicesAvailable, youTubeAvailable;
	
	public static synchronized boolean refreshAvailability(Context context, boolean refresh) {
		youTubeAvailable = YouTubeHelper.checkYouTubeApiAvailable(context, refresh);
		// The Play check sits on the left of ||, so both checks always run. The result is true if
		// either one succeeds.
		youTubeAvailable = YouTubeHelper.checkPlayServicesAvailable(context, refresh) || youTubeAvailable;
		return youTubeAvailable;
	}

	/**
	 * Checks once; later calls answer from the cached results until a refresh.
	 */
	public static boolean checkAvailability(Context context) {
		return refreshAvailability(context, false);
	}
	
	public static boolean isYouTubeApiAvailable(Context context) {
		return checkYouTubeApiAvailable(context, false);
	}
	
	public static boolean checkYouTubeApiAvailable(Context context, boolean refresh) {
		// The second test inside the lock stops two threads from both running the service check
		// when the value is still null.
		if (refresh || youTubeApiAvailable == null) {
			synchronized (YouTubeHelper.class) {
				if (refresh || youTubeApiAvailable == null) {
					final YouTubeInitializationResult youTubeError = YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(context);
					if (youTubeError == YouTubeInitializationResult.SUCCESS) {
						youTubeApiAvailable = true;
						AnalyticsTracker.trackEvent("YouTubeApi", "verified");
					} else {
						youTubeApiAvailable = false;
						DebugLog.logInfo(AppUtils.class, "YouTube API error: " + youTubeError);
						// A failure records the YouTubeInitializationResult name, so analytics
						// shows which error occurred.
						AnalyticsTracker.trackEvent("YouTubeApi", "error", youTubeError.toString());
					}
				}
			}
		}
		return youTubeApiAvailable;
	}
	
	public static boolean isPlayServicesAvailable(Context context) {
		return checkPlayServicesAvailable(context, false);
	}
	
	private static boolean checkPlayServicesAvailable(Context context, boolean refresh) {
		if (refresh || playServicesAvailable == null) {
			synchronized (YouTubeHelper.class) {
				if (refresh || playServicesAvailable == null) {
					playServicesAvailable = AppUtils.isGooglePlayInstalled(context);
				}
			}
		}
		return playServicesAvailable;
	}

	// True for YouTube content with an external id whose source URL is missing or not a direct MP4/M3U8 stream.
	public static boolean requiresYouTubePlayer(Content content) {
		if (content.externalSource == Content.ExternalSource.YOU_TUBE && !AppUtils.isEmptyOrNull(content.externalId)) {
			final String sourceUrl = content.getSourceUrl();
			if (AppUtils.isEmptyOrNull(sourceUrl) || !Pattern.matches("http[^?]{11,}\\.m(?:p4|3u8)(?:\\?.*)?", sourceUrl.toLowerCase(Locale.US))) {
				return true;
			}
		}
		return false;
	}

}
