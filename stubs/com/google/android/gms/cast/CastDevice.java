/*
 * Stand-in for Google Play services Cast's com.google.android.gms.cast.CastDevice (a Cast receiver
 * device, as carried in a media route's extras).
 */
package com.google.android.gms.cast;

import android.os.Bundle;

public final class CastDevice
{
	private static final String EXTRA_FRIENDLY_NAME = "com.google.android.gms.cast.EXTRA_CAST_DEVICE_FRIENDLY_NAME";

	private final String friendlyName;

	private CastDevice(String friendlyName)
	{
		this.friendlyName = friendlyName;
	}

	public static CastDevice getFromBundle(Bundle extras)
	{
		if(extras == null || !extras.containsKey(EXTRA_FRIENDLY_NAME))
		{
			return null;
		}
		return new CastDevice(extras.getString(EXTRA_FRIENDLY_NAME));
	}

	public String getFriendlyName()
	{
		return friendlyName;
	}
}
