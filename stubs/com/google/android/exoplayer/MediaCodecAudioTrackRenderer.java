/*
 * Stand-in for ExoPlayer v1's com.google.android.exoplayer.MediaCodecAudioTrackRenderer. It holds
 * its sample source; there is no decoder here (the stand-in ExoPlayer reports an error instead).
 */
package com.google.android.exoplayer;

import com.google.android.exoplayer.hls.HlsSampleSource;

public class MediaCodecAudioTrackRenderer extends TrackRenderer
{
	final HlsSampleSource source;

	public MediaCodecAudioTrackRenderer(HlsSampleSource source)
	{
		this.source = source;
	}
}
