/*
 * Stand-in for ExoPlayer v1's com.google.android.exoplayer.ExoPlayer (the r1.4-era API). This build
 * has no media renderer: the player keeps its play/pause wish and position, and a prepare()
 * reports a playback error (see ExoPlayerImpl).
 */
package com.google.android.exoplayer;

public interface ExoPlayer
{
	int STATE_IDLE = 1;
	int STATE_PREPARING = 2;
	int STATE_BUFFERING = 3;
	int STATE_READY = 4;
	int STATE_ENDED = 5;
	long UNKNOWN_TIME = -1;

	final class Factory
	{
		private Factory()
		{
		}

		public static ExoPlayer newInstance(int rendererCount)
		{
			return new ExoPlayerImpl(rendererCount);
		}
	}

	interface Listener
	{
		void onPlayerStateChanged(boolean playWhenReady, int playbackState);

		void onPlayWhenReadyCommitted();

		void onPlayerError(ExoPlaybackException error);
	}

	void addListener(Listener listener);

	void prepare(TrackRenderer... renderers);

	void setRendererEnabled(int index, boolean enabled);

	void setPlayWhenReady(boolean playWhenReady);

	boolean getPlayWhenReady();

	void seekTo(long positionMs);

	void stop();

	void release();

	int getPlaybackState();

	long getCurrentPosition();

	long getDuration();

	int getBufferedPercentage();
}
