/*
 * Stand-in for Crashlytics' com.crashlytics.android.Crashlytics (crash reporting kit). There is no
 * crash reporting service: log lines and logged exceptions go to the Android log.
 */
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit
{
	private static final String TAG = "Crashlytics";

	public static void log(String msg)
	{
		Log.d(TAG, msg);
	}

	public static void logException(Throwable throwable)
	{
		Log.w(TAG, "Logged exception", throwable);
	}
}
