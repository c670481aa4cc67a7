/*
 * Stand-in for ExoPlayer v1's com.google.android.exoplayer.upstream.DefaultBandwidthMeter; nothing
 * is measured here.
 */
package com.google.android.exoplayer.upstream;

public final class DefaultBandwidthMeter
{
	public DefaultBandwidthMeter()
	{
	}
}
