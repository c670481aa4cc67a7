/*
 * Stand-in for ExoPlayer v1's com.google.android.exoplayer.util.ManifestFetcher. This build has no
 * HLS support, so singleLoad() reports onSingleManifestError on the given looper.
 */
package com.google.android.exoplayer.util;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.upstream.UriLoadable;

import java.io.IOException;

public final class ManifestFetcher<T>
{
	final String manifestUri;

	/**
	 * The data source and parser are ignored here; ExoPlayer's ManifestFetcher keeps both to load
	 * and parse the manifest.
	 */
	public ManifestFetcher(String manifestUri, DefaultUriDataSource uriDataSource, UriLoadable.Parser<T> parser)
	{
		this.manifestUri = manifestUri;
	}

	public void singleLoad(Looper callbackLooper, final ManifestCallback<T> callback)
	{
		new Handler(callbackLooper).post(new Runnable()
		{
			@Override
			public void run()
			{
				callback.onSingleManifestError(new IOException("Cannot load HLS manifest " + manifestUri + ": HLS is not supported"));
			}
		});
	}

	public interface ManifestCallback<T>
	{
		void onSingleManifest(T manifest);

		void onSingleManifestError(IOException e);
	}
}
