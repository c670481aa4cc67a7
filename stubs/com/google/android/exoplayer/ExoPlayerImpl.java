/*
 * Stand-in for ExoPlayer v1's player implementation (com.google.android.exoplayer.ExoPlayerImpl).
 * Nothing can be rendered here: prepare() reports an ExoPlaybackException to the listeners on the
 * main looper and the player stays idle. Play/pause and seek positions are kept.
 */
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArraySet;

final class ExoPlayerImpl implements ExoPlayer
{
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<Listener>();
	private final boolean[] rendererEnabled;
	private boolean playWhenReady;
	private int playbackState = STATE_IDLE;
	private long positionMs;

	ExoPlayerImpl(int rendererCount)
	{
		rendererEnabled = new boolean[rendererCount];
	}

	@Override
	public void addListener(Listener listener)
	{
		listeners.add(listener);
	}

	@Override
	public void prepare(TrackRenderer... renderers)
	{
		// prepare always fails here: listeners get an error and the state returns to idle, where
		// ExoPlayer would load the renderers towards ready.
		setPlaybackState(STATE_PREPARING);
		mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				ExoPlaybackException error = new ExoPlaybackException("No media renderer available");
				for(Listener listener : listeners)
				{
					listener.onPlayerError(error);
				}
				setPlaybackState(STATE_IDLE);
			}
		});
	}

	@Override
	public void setRendererEnabled(int index, boolean enabled)
	{
		rendererEnabled[index] = enabled;
	}

	@Override
	public void setPlayWhenReady(boolean playWhenReady)
	{
		if(this.playWhenReady != playWhenReady)
		{
			this.playWhenReady = playWhenReady;
			for(Listener listener : listeners)
			{
				listener.onPlayerStateChanged(playWhenReady, playbackState);
			}
		}
	}

	@Override
	public boolean getPlayWhenReady()
	{
		return playWhenReady;
	}

	@Override
	public void seekTo(long positionMs)
	{
		// Only stored: the position never advances here, since nothing plays.
		this.positionMs = positionMs;
	}

	@Override
	public void stop()
	{
		setPlaybackState(STATE_IDLE);
	}

	@Override
	public void release()
	{
		setPlaybackState(STATE_IDLE);
		listeners.clear();
	}

	@Override
	public int getPlaybackState()
	{
		return playbackState;
	}

	@Override
	public long getCurrentPosition()
	{
		return positionMs;
	}

	@Override
	public long getDuration()
	{
		// Always unknown here.
		return UNKNOWN_TIME;
	}

	@Override
	public int getBufferedPercentage()
	{
		return 0;
	}

	private void setPlaybackState(int state)
	{
		if(playbackState != state)
		{
			playbackState = state;
			for(Listener listener : listeners)
			{
				listener.onPlayerStateChanged(playWhenReady, state);
			}
		}
	}
}
