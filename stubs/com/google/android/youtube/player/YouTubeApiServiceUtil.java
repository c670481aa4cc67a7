/*
 * Stand-in for the YouTube Android Player API's
 * com.google.android.youtube.player.YouTubeApiServiceUtil. The player service lives in the YouTube
 * app; this build has no client for it, so it is never available: SERVICE_MISSING when the app is
 * not installed (always, unless a test installs it), SERVICE_DISABLED when it is disabled, else
 * SERVICE_VERSION_UPDATE_REQUIRED.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class YouTubeApiServiceUtil
{
	static final String YOUTUBE_PACKAGE = "com.google.android.youtube";

	private YouTubeApiServiceUtil()
	{
	}

	public static YouTubeInitializationResult isYouTubeApiServiceAvailable(Context context)
	{
		ApplicationInfo info;
		try
		{
			info = context.getPackageManager().getApplicationInfo(YOUTUBE_PACKAGE, 0);
		}
		catch(PackageManager.NameNotFoundException e)
		{
			return YouTubeInitializationResult.SERVICE_MISSING;
		}
		return info.enabled ? YouTubeInitializationResult.SERVICE_VERSION_UPDATE_REQUIRED : YouTubeInitializationResult.SERVICE_DISABLED;
	}
}
