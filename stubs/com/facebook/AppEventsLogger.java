/*
 * Stand-in for the old Facebook SDK's com.facebook.AppEventsLogger (app event analytics). Nothing
 * is sent anywhere: activation and events are dropped.
 */
package com.facebook;

import android.content.Context;

public class AppEventsLogger
{
	private AppEventsLogger()
	{
	}

	public static void activateApp(Context context, String applicationId)
	{
	}

	public static AppEventsLogger newLogger(Context context)
	{
		return new AppEventsLogger();
	}

	public void logEvent(String eventName)
	{
	}
}
