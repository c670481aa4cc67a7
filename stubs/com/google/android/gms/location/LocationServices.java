/*
 * Stand-in for Google Play services location's com.google.android.gms.location.LocationServices.
 * API is a real Play services 8.4.0 Api whose client connects at once (reported on the client's
 * looper) without any location service behind it; FusedLocationApi knows no location (null).
 */
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.zzf;
import com.google.android.gms.common.internal.zzp;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Set;

public final class LocationServices
{
	private static final Api.zzc<LocationClient> CLIENT_KEY = new Api.zzc<LocationClient>();

	private static final Api.zza<LocationClient, Api.ApiOptions.NoOptions> CLIENT_BUILDER =
			new Api.zza<LocationClient, Api.ApiOptions.NoOptions>()
			{
				@Override
				public LocationClient zza(Context context, Looper looper, zzf settings, Api.ApiOptions.NoOptions options,
						GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener failedListener)
				{
					// Context, settings and callbacks are ignored; the client keeps only the
					// looper.
					return new LocationClient(looper);
				}
			};

	public static final Api<Api.ApiOptions.NoOptions> API = new Api<Api.ApiOptions.NoOptions>("LocationServices.API", CLIENT_BUILDER, CLIENT_KEY);

	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi()
	{
		@Override
		public Location getLastLocation(GoogleApiClient client)
		{
			// Gives null whatever the client's state, while the real call returns the last known
			// fix when the device has one.
			return null;
		}
	};

	private LocationServices()
	{
	}

	/** The API's client: connects without a service and holds no data. */
	private static final class LocationClient implements Api.zzb
	{
		private final Handler handler;
		private volatile boolean connected;

		LocationClient(Looper looper)
		{
			this.handler = new Handler(looper);
		}

		@Override
		public void zza(final GoogleApiClient.zza progressCallbacks)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The flag is set before the success callback, so isConnected() already reads
					// true when the client learns of the connection.
					connected = true;
					progressCallbacks.zza(new ConnectionResult(ConnectionResult.SUCCESS));
				}
			});
		}

		@Override
		public void disconnect()
		{
			connected = false;
		}

		@Override
		public boolean isConnected()
		{
			return connected;
		}

		@Override
		public void zza(zzp accountAccessor, Set<Scope> scopes)
		{
		}

		@Override
		public boolean zzmE()
		{
			return false;
		}

		@Override
		public boolean zznb()
		{
			return false;
		}

		@Override
		public Intent zznc()
		{
			return null;
		}

		@Override
		public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args)
		{
		}

		@Override
		public IBinder zzoT()
		{
			return null;
		}
	}
}
