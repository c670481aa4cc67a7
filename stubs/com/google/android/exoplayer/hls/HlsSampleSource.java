/*
 * Stand-in for ExoPlayer v1's com.google.android.exoplayer.hls.HlsSampleSource (samples from an HLS
 * chunk source); it keeps its chunk source and reports no loads.
 */
package com.google.android.exoplayer.hls;

import android.os.Handler;

import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.chunk.Format;

import java.io.IOException;

public final class HlsSampleSource
{
	final HlsChunkSource chunkSource;

	/**
	 * Only the chunk source is kept; the listener is never called, whereas ExoPlayer reports each
	 * load to it.
	 */
	public HlsSampleSource(HlsChunkSource chunkSource, DefaultLoadControl loadControl, int bufferSizeContribution,
			boolean frameAccurateSeeking, Handler eventHandler, EventListener eventListener, int eventSourceId)
	{
		this.chunkSource = chunkSource;
	}

	public interface EventListener
	{
		void onLoadStarted(int sourceId, long length, int type, int trigger, Format format, int mediaStartTimeMs,
				int mediaEndTimeMs);

		void onLoadCompleted(int sourceId, long bytesLoaded, int type, int trigger, Format format,
				int mediaStartTimeMs, int mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs);

		void onLoadCanceled(int sourceId, long bytesLoaded);

		void onLoadError(int sourceId, IOException e);

		void onUpstreamDiscarded(int sourceId, int mediaStartTimeMs, int mediaEndTimeMs);

		void onDownstreamFormatChanged(int sourceId, Format format, int trigger, int mediaTimeMs);
	}
}
