/*
 * Declares the calls a video view uses to drive a player: loading an item, play, pause, seek and
 * stop, surface visibility and restore handling, and control-bar state. Positions and durations
 * are in milliseconds, as BaseVideoPlayer implements them.
 */
package com.sellalia.common.media.video;

import com.sellalia.common.media.PlaybackSource;

/**
 * Playback control API.
 */
public interface PlaybackController {

  void seekTo(long positionMillis);

  void stop();

  void release();

  void reload();

  int getCurrentPosition();

  int getDuration();

  void play();

  void pause();

  void setMediaItem(PlaybackSource item, boolean play);

  void setSurfaceHidden(boolean hidden, boolean play);

  void setFullscreen(boolean fullscreen);

  void setControlsLocked(boolean locked);

  boolean isPlaying();

  void setHasNextItem(boolean hasNextItem);

  boolean hasControls();

  void setPendingResume();

  void onStarted();

  void onRestoreTimeout(int playerState, long elapsed);

  void setSurfaceGone(boolean gone);

}
