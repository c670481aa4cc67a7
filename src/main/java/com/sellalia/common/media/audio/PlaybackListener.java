package com.sellalia.common.media.audio;

/**
 * Playback events AudioService sends to the view that started the audio.
 */
public interface PlaybackListener {
	/**
	 * The stream is prepared (or an HLS stream first reports ready or buffering).
	 */
	void onMediaPrepared();

	/**
	 * Playback began; at most once per AudioService.play call.
	 */
	void onPlaybackStarted();

	/**
	 * Playback went on after a pause.
	 */
	void onPlaybackResumed();

	void onPlaybackPaused();

	void onPlaybackCompleted();
}
