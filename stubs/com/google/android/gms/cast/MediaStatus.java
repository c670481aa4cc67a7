/*
 * Stand-in for Google Play services Cast's com.google.android.gms.cast.MediaStatus (a receiver's
 * playback state).
 */
package com.google.android.gms.cast;

public final class MediaStatus
{
	public static final int PLAYER_STATE_UNKNOWN = 0;
	public static final int PLAYER_STATE_IDLE = 1;
	public static final int PLAYER_STATE_PLAYING = 2;
	public static final int PLAYER_STATE_BUFFERING = 4;
	public static final int IDLE_REASON_ERROR = 4;

	private final int playerState;
	private final int idleReason;

	/**
	 * Never built in this stub, because getMediaStatus in RemoteMediaPlayer always gives null.
	 */
	MediaStatus(int playerState, int idleReason)
	{
		this.playerState = playerState;
		this.idleReason = idleReason;
	}

	public int getPlayerState()
	{
		return playerState;
	}

	public int getIdleReason()
	{
		return idleReason;
	}
}
