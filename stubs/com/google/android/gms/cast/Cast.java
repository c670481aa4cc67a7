/*
 * Stand-in for Google Play services Cast's com.google.android.gms.cast.Cast (the Cast API entry
 * point). No Cast device is ever found here: the API's client fails to connect (NETWORK_ERROR,
 * reported on its looper), the receiver application can't be launched, and the volume and channel
 * calls fail as they do without a connected device.
 */
package com.google.android.gms.cast;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.zzf;
import com.google.android.gms.common.internal.zzp;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Set;

public final class Cast
{
	private static final int STATUS_APPLICATION_NOT_FOUND = 2004;

	private static final Api.zzc<CastClient> CLIENT_KEY = new Api.zzc<CastClient>();

	private static final Api.zza<CastClient, CastOptions> CLIENT_BUILDER = new Api.zza<CastClient, CastOptions>()
	{
		@Override
		public CastClient zza(Context context, Looper looper, zzf settings, CastOptions options,
				GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener failedListener)
		{
			// The context, options (device and listener) and connection callbacks are ignored
			// here; the Cast SDK's builder uses them to reach the chosen device.
			return new CastClient(looper);
		}
	};

	public static final Api<CastOptions> API = new Api<CastOptions>("Cast.API", CLIENT_BUILDER, CLIENT_KEY);

	public static final CastApi CastApi = new CastApi()
	{
		@Override
		public PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, String applicationId)
		{
			// Answers at once with APPLICATION_NOT_FOUND (2004) and asks no device, whereas the
			// Cast SDK's result completes only when the receiver answers.
			final Status status = new Status(STATUS_APPLICATION_NOT_FOUND);
			ApplicationConnectionResult result = new ApplicationConnectionResult()
			{
				@Override
				public Status getStatus()
				{
					return status;
				}
			};
			return PendingResults.immediatePendingResult(result);
		}

		@Override
		public void setMessageReceivedCallbacks(GoogleApiClient client, String namespace, MessageReceivedCallback callbacks)
				throws IOException, IllegalStateException
		{
			throw new IllegalStateException("No Cast device connected");
		}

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
		PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, String applicationId);

		void setMessageReceivedCallbacks(GoogleApiClient client, String namespace, MessageReceivedCallback callbacks)
				throws IOException, IllegalStateException;

		double getVolume(GoogleApiClient client) throws IllegalStateException;

		void setVolume(GoogleApiClient client, double volume) throws IOException, IllegalArgumentException, IllegalStateException;
	}

	public interface ApplicationConnectionResult extends Result
	{
	}

	public interface MessageReceivedCallback
	{
		void onMessageReceived(CastDevice castDevice, String namespace, String message);
	}

	/**
	 * Never called in this stub, because no client ever connects.
	 */
	public abstract static class Listener
	{
		public void onApplicationDisconnected(int statusCode)
		{
		}
	}

	public static final class CastOptions implements Api.ApiOptions.HasOptions
	{
		final CastDevice castDevice;
		final Listener castListener;

		private CastOptions(Builder builder)
		{
			this.castDevice = builder.castDevice;
			this.castListener = builder.castListener;
		}

		public static Builder builder(CastDevice castDevice, Listener castListener)
		{
			return new Builder(castDevice, castListener);
		}

		public static final class Builder
		{
			final CastDevice castDevice;
			final Listener castListener;

			private Builder(CastDevice castDevice, Listener castListener)
			{
				this.castDevice = castDevice;
				this.castListener = castListener;
			}

			public CastOptions build()
			{
				return new CastOptions(this);
			}
		}
	}

	/** The API's client: there is no device to reach, so connecting fails. */
	private static final class CastClient implements Api.zzb
	{
		private final Handler handler;

		CastClient(Looper looper)
		{
			this.handler = new Handler(looper);
		}

		@Override
		public void zza(final GoogleApiClient.zza progressCallbacks)
		{
			// The failure is posted to the client's looper, so it arrives only after the connect
			// call has returned.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					progressCallbacks.zza(new ConnectionResult(ConnectionResult.NETWORK_ERROR));
				}
			});
		}

		@Override
		public void disconnect()
		{
		}

		@Override
		public boolean isConnected()
		{
			// Always false here, since the posted result is always NETWORK_ERROR.
			return false;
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
