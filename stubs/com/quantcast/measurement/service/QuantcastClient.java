/*
 * Stand-in for Quantcast Measurement's com.quantcast.measurement.service.QuantcastClient: keeps
 * track of the started activities; nothing is measured or sent.
 */
package com.quantcast.measurement.service;

import android.app.Activity;

public final class QuantcastClient
{
	private static int activeActivities;
	private static String apiKey;

	private QuantcastClient()
	{
	}

	public static synchronized void activityStart(Activity activity, String apiKey, String userIdentifier, String[] labels)
	{
		QuantcastClient.apiKey = apiKey;
		activeActivities++;
	}

	public static synchronized void activityStop()
	{
		if(activeActivities > 0)
		{
			activeActivities--;
		}
	}
}
