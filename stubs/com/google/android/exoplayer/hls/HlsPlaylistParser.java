/*
 * Stand-in for ExoPlayer v1's com.google.android.exoplayer.hls.HlsPlaylistParser. This build has no
 * HLS support: it parses nothing.
 */
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.upstream.UriLoadable;

import java.io.IOException;
import java.io.InputStream;

public final class HlsPlaylistParser implements UriLoadable.Parser<HlsPlaylist>
{
	@Override
	public HlsPlaylist parse(String connectionUrl, InputStream inputStream) throws IOException
	{
		throw new IOException("HLS playlists are not supported");
	}
}
