/*
 * Stand-in for ExoPlayer v1's com.google.android.exoplayer.hls.HlsChunkSource (HLS segment loader);
 * it keeps what it is given and loads nothing.
 */
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

public final class HlsChunkSource
{
	public static final int ADAPTIVE_MODE_SPLICE = 2;

	final String playlistUrl;
	final HlsPlaylist playlist;

	public HlsChunkSource(DefaultUriDataSource dataSource, String playlistUrl, HlsPlaylist playlist,
			DefaultBandwidthMeter bandwidthMeter, int[] variantIndices, int adaptiveMode, AudioCapabilities audioCapabilities)
	{
		this.playlistUrl = playlistUrl;
		this.playlist = playlist;
	}
}
