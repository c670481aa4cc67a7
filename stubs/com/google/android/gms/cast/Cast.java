/*
 * Stand-in for Google Play services Cast's com.google.android.gms.cast.Cast (the Cast API entry
 * point). No Cast device is ever found here, so the volume calls fail as they do without a
 * connected device.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.IOException;

public final class Cast
{
	public static final CastApi CastApi = new CastApi()
	{
		@Override
		public double getVolume(GoogleApiClient client) throws IllegalStateException
		{
			throw new IllegalStateException("No Cast device connected");
		}

		@Override
		public void setVolume(GoogleApiClient client, double volume) throws IOException, IllegalArgumentException, IllegalStateException
		{
			throw new IllegalStateException("No Cast device connected");
		}
	};

	private Cast()
	{
	}

	public interface CastApi
	{
		double getVolume(GoogleApiClient client) throws IllegalStateException;

		void setVolume(GoogleApiClient client, double volume) throws IOException, IllegalArgumentException, IllegalStateException;
	}
}
