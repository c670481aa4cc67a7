/*
 * Stand-in for ExoPlayer v1's com.google.android.exoplayer.hls.HlsMasterPlaylist (the variants of
 * an HLS stream).
 */
package com.google.android.exoplayer.hls;

import java.util.Collections;
import java.util.List;

public final class HlsMasterPlaylist extends HlsPlaylist
{
	public final List<Variant> variants;

	public HlsMasterPlaylist(String baseUri, List<Variant> variants)
	{
		super(baseUri);
		this.variants = Collections.unmodifiableList(variants);
	}
}
