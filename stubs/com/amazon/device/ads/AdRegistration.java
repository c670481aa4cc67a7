/*
 * Stand-in for the Amazon Mobile Ads SDK's com.amazon.device.ads.AdRegistration: keeps the settings
 * the app makes; there is no Amazon ad service here.
 */
package com.amazon.device.ads;

public final class AdRegistration
{
	static boolean testing;
	static boolean logging;
	static String appKey;

	private AdRegistration()
	{
	}

	public static void enableTesting(boolean enable)
	{
		testing = enable;
	}

	public static void enableLogging(boolean enable)
	{
		logging = enable;
	}

	public static void setAppKey(String key)
	{
		appKey = key;
	}
}
