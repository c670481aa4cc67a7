/*
 * Stand-in for the old Facebook SDK's com.facebook.AppEventsLogger (app event analytics). Nothing
 * is sent anywhere: activation and events are only kept in this process for a test to read
 * (logged()).
 */
package com.facebook;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AppEventsLogger
{
	private static final List<String> logged = new ArrayList<String>();

	private AppEventsLogger()
	{
	}

	/** For tests: "activateApp:<id>" and the event names logged so far, oldest first. */
	public static synchronized List<String> logged()
	{
		return new ArrayList<String>(logged);
	}

	public static synchronized void activateApp(Context context, String applicationId)
	{
		logged.add("activateApp:" + applicationId);
	}

	public static AppEventsLogger newLogger(Context context)
	{
		return new AppEventsLogger();
	}

	public void logEvent(String eventName)
	{
		synchronized (AppEventsLogger.class)
		{
			logged.add(eventName);
		}
	}
}
