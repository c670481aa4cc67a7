/*
 * Stand-in for the comScore Analytics SDK's (3.x API) com.comscore.analytics.comScore: keeps the
 * configuration and the app's foreground/UX state; nothing is sent anywhere.
 */
package com.comscore.analytics;

import android.content.Context;

public final class comScore
{
	private static Context appContext;
	private static String customerC2;
	private static String publisherSecret;
	private static int autoUpdateIntervalSeconds;
	private static boolean autoUpdateForegroundOnly;
	private static boolean uxActive;
	private static int foregroundCount;

	private comScore()
	{
	}

	public static void setAppContext(Context context)
	{
		appContext = context;
	}

	public static void setCustomerC2(String c2)
	{
		customerC2 = c2;
	}

	public static void setPublisherSecret(String secret)
	{
		publisherSecret = secret;
	}

	/**
	 * No timer starts here, because both values are only stored, while the real SDK sends an
	 * update at each interval.
	 */
	public static void enableAutoUpdate(int intervalSeconds, boolean foregroundOnly)
	{
		autoUpdateIntervalSeconds = intervalSeconds;
		autoUpdateForegroundOnly = foregroundOnly;
	}

	public static void onUxActive()
	{
		uxActive = true;
	}

	public static void onUxInactive()
	{
		uxActive = false;
	}

	public static void onEnterForeground()
	{
		foregroundCount++;
	}

	public static void onExitForeground()
	{
		if(foregroundCount > 0)
		{
			foregroundCount--;
		}
	}
}
