/*
 * Stand-in for the YouTube Android Player API's com.google.android.youtube.player.YouTubePlayer
 * (the player interface and its listeners). No player is ever handed out here (see
 * YouTubePlayerSupportFragment).
 */
package com.google.android.youtube.player;

public interface YouTubePlayer
{
	void loadVideo(String videoId);

	void cueVideo(String videoId);

	void play();

	void pause();

	boolean isPlaying();

	int getCurrentTimeMillis();

	int getDurationMillis();

	void seekToMillis(int milliSeconds);

	void setFullscreen(boolean fullscreen);

	void release();

	void setShowFullscreenButton(boolean show);

	void setFullscreenControlFlags(int controlFlags);

	void setOnFullscreenListener(OnFullscreenListener listener);

	void setPlayerStateChangeListener(PlayerStateChangeListener listener);

	void setPlaybackEventListener(PlaybackEventListener listener);

	interface Provider
	{
		void initialize(String developerKey, OnInitializedListener listener);
	}

	interface OnInitializedListener
	{
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult error);
	}

	interface PlaybackEventListener
	{
		void onPlaying();

		void onPaused();

		void onStopped();

		void onBuffering(boolean isBuffering);

		void onSeekTo(int newPositionMillis);
	}

	interface PlayerStateChangeListener
	{
		void onLoading();

		void onLoaded(String videoId);

		void onAdStarted();

		void onVideoStarted();

		void onVideoEnded();

		void onError(ErrorReason reason);
	}

	interface OnFullscreenListener
	{
		void onFullscreen(boolean fullscreen);
	}

	/**
	 * Only three reasons here, whereas the YouTube API's ErrorReason has more, such as
	 * NOT_PLAYABLE and EMBEDDING_DISABLED.
	 */
	enum ErrorReason
	{
		NETWORK_ERROR,
		UNAUTHORIZED_OVERLAY,
		USER_DECLINED_RESTRICTED_CONTENT
	}
}
