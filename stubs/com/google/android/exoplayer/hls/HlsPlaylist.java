/*
 * Stand-in for ExoPlayer v1's com.google.android.exoplayer.hls.HlsPlaylist (a parsed HLS playlist).
 */
package com.google.android.exoplayer.hls;

public abstract class HlsPlaylist
{
	public final String baseUri;

	protected HlsPlaylist(String baseUri)
	{
		this.baseUri = baseUri;
	}
}
