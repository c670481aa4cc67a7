/*
 * Stand-in for ExoPlayer v1's com.google.android.exoplayer.upstream.DefaultUriDataSource; it keeps
 * its user agent and reads nothing.
 */
package com.google.android.exoplayer.upstream;

import android.content.Context;

public final class DefaultUriDataSource
{
	final String userAgent;

	public DefaultUriDataSource(Context context, String userAgent)
	{
		this(context, null, userAgent);
	}

	public DefaultUriDataSource(Context context, DefaultBandwidthMeter bandwidthMeter, String userAgent)
	{
		this.userAgent = userAgent;
	}
}
