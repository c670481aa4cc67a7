/*
 * Stand-in for the Apsalar SDK's com.apsalar.sdk.Apsalar (app analytics): keeps the session's app
 * id; nothing is sent anywhere.
 */
package com.apsalar.sdk;

import android.content.Context;

public final class Apsalar
{
	private static String sessionApiKey;

	private Apsalar()
	{
	}

	public static synchronized void startSession(Context context, String apiKey, String secret)
	{
		sessionApiKey = apiKey;
	}
}
