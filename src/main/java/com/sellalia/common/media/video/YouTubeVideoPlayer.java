/*
 * Plays YouTube videos inside a VideoView by placing a YouTube player fragment in the view's
 * youtube frame, and adapts the YouTube Android Player API's listener callbacks to the app's
 * PlaybackController. The constructor checks that the API is available and a developer key is set,
 * then starts asynchronous initialization. Initialization ends in onInitializationSuccess, which
 * stores the player, registers this object as its listener and loads or cues the current item.
 * Until that happens, setMediaItem, play and setSurfaceHidden only record the item and the
 * autoPlay flag, which initialization later reads. Player callbacks move playbackState between
 * loading, playing, paused and ended, and report each change to the VideoView.
 */
package com.sellalia.common.media.video;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.sellalia.common.BaseApplication;
import com.sellalia.common.R;
import com.sellalia.common.analytics.AnalyticsTracker;
import com.sellalia.common.media.PlaybackSource;
import com.sellalia.common.network.ads.AdFrequencyManager;
import com.sellalia.common.util.AppUtils;
import com.sellalia.common.util.DebugLog;
import com.sellalia.common.util.YouTubeHelper;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

final class YouTubeVideoPlayer
implements PlaybackController, YouTubePlayer.PlaybackEventListener,
    YouTubePlayer.PlayerStateChangeListener, YouTubePlayer.OnFullscreenListener,
    YouTubePlayer.OnInitializedListener {

  private final Class<?> logTag = getClass();
  private Activity activity;
  private String developerKey;
  /**
   * While true, setMediaItem and play leave the player alone; only setSurfaceHidden(false, ...)
   * brings playback back.
   */
  private boolean surfaceHidden;
  private PlaybackSource media;
  /**
   * Set from the start of initPlayer until either initialization callback runs or initialization
   * throws; it stops a second initialization from starting while one is pending.
   */
  private boolean initializing;
  /**
   * Read when initialization completes, to choose loadVideo (true) over cueVideo (false).
   * setMediaItem and play set it, unhiding the surface forces it on, and pause clears it.
   */
  private boolean autoPlay;
  // 0 none, 1 loading, 2 playing, 3 paused, 4 ended
  private int playbackState;
  /**
   * Separates the first onPlaying for an item, reported as a start, from later ones, reported as
   * resumes. A new item or the end of a video resets it.
   */
  private boolean hasStarted;
  /**
   * Position in milliseconds, captured by setPendingResume while the video is loading, playing or
   * paused.
   */
  private int lastPosition;
  private VideoView videoView;
  private ViewGroup frame;
  private YouTubePlayerSupportFragment fragment;
  private YouTubePlayer player;
  private boolean isTablet;
  /**
   * Mirrors the last fullscreen state asked of the player or reported by it, so setFullscreen
   * skips repeats and release knows to leave fullscreen first.
   */
  private boolean fullscreenRequested;
  /**
   * Set by release while the player is still fullscreen; the next onFullscreen callback then
   * releases the player instead of reporting the change to the view.
   */
  private boolean releasingFullscreen;

  public YouTubeVideoPlayer(Activity activity, VideoView videoView) {
    this.activity = activity;
    this.videoView = videoView;
    this.isTablet = AppUtils.isTabletDevice();

    Context context = BaseApplication.getAppContext();
    // When the API is unavailable, frame is never looked up and stays null, so no later call ever
    // creates a player.
    if (YouTubeHelper.checkYouTubeApiAvailable(context, true)) {
      this.developerKey = context.getString(R.string.youtube_developer_key);
      // A missing key is only logged; frame stays null, so no player is initialized.
      if (TextUtils.isEmpty(developerKey)) {
        DebugLog.log(logTag, "No YouTube developer key specified, even though a YouTubePlayerSupportFragment was found");
      }
      else {
        this.frame = (ViewGroup)videoView.findViewById(R.id.youtube_frame);
        initPlayer();
      }
    }
    else {
      videoView.onPlayerError(this, "YouTube videos not supported.", true);
    }
  }

  private void initPlayer() {
    if (!initializing && frame != null) {
      initializing = true;

      try {
        // A new fragment is made when none exists or the existing one reports id 0. If the
        // activity is no longer alive, the new fragment is not committed and the field keeps its
        // old value.
        if (fragment == null || fragment.getId() == 0) {
          YouTubePlayerSupportFragment newFragment = YouTubePlayerSupportFragment.newInstance();
          if (AppUtils.isActivityAlive(activity)) {
            FragmentActivity fragmentActivity = (FragmentActivity)activity;
            fragmentActivity.getSupportFragmentManager().beginTransaction().replace(R.id.youtube_frame, newFragment).commit();
            fragment = newFragment;
          }
        }
        // Initialization is asynchronous and its outcome arrives in onInitializationSuccess or
        // onInitializationFailure, which clear initializing. If fragment is still null at this
        // point, the exception is caught below, and the flag is cleared there so a later call can
        // try again.
        fragment.initialize(developerKey, this);
      }
      catch (Exception e) {
        DebugLog.logWarn(logTag, "Unable to initialize player");
        initializing = false;
      }
    }
  }

  @Override
  public final void setMediaItem(PlaybackSource mediaItem, boolean play) {
    this.media = mediaItem;

    if (frame != null && !surfaceHidden) {
      frame.setVisibility(View.VISIBLE);
    }
    autoPlay = play;
    // A new item, so the next onPlaying reports a start rather than a resume.
    hasStarted = false;

    if (!surfaceHidden) {
      if (player != null) {
        try {
          if (play) {
            player.loadVideo(media.content.externalId);
          }
          else {
            player.cueVideo(media.content.externalId);
          }
        }
        catch (IllegalStateException e) {
          // The player can no longer be used. Dropping the reference lets the check below start a
          // fresh initialization, which loads or cues this item according to autoPlay.
          player = null;
        }
      }

      // Also covers the case where no player exists yet; initialization picks up media and
      // autoPlay when it finishes.
      if (player == null && hasFrame() && !initializing) {
        initPlayer();
      }
    }
  }

  private boolean hasFrame() {
    return frame != null;
  }

  private String getVideoId() {
    return media != null ? media.content.externalId : null;
  }

  private String getTitle() {
    return media != null ? media.content.title : null;
  }

  private Object getThumbnail() {
    return media != null ? media.thumbnailUrl : null;
  }

  /**
   * Acts only when the hidden state changes. Unhiding forces autoPlay on. With play the
   * current item is loaded and plays; otherwise it is only cued.
   */
  @Override
  public final void setSurfaceHidden(boolean hidden, boolean play) {
    if (hidden != surfaceHidden) {
      surfaceHidden = hidden;

      if (!surfaceHidden) {
        if (frame != null) {
          frame.setVisibility(View.VISIBLE);
        }
        autoPlay = true;

        if (player == null) {
          if (hasFrame() && !initializing) {
            initPlayer();
          }
        }
        else if (play && media != null) {
          player.loadVideo(media.content.externalId);
        }
        else if (media != null) {
          player.cueVideo(media.content.externalId);
        }
      }
    }
  }

  @Override
  public final void setSurfaceGone(boolean gone) {
    // Do nothing
  }

  @Override
  public final void play() {
    if (surfaceHidden) {
      return;
    }
    // Set before any initialization, so a player that finishes initializing later loads the item
    // instead of only cueing it.
    autoPlay = true;

    if (player == null) {
      if (hasFrame() && !initializing) {
        initPlayer();
      }
    }
    else {
      player.play();
    }
  }

  @Override
  public final boolean isPlaying() {
    boolean isPlaying = false;
    if (player != null) {
      try {
        isPlaying = player.isPlaying();
      }
      catch(IllegalStateException e) {
      }
    }
    return isPlaying;
  }

  @Override
  public final boolean hasControls() {
    return true;
  }

  @Override
  public final void setControlsLocked(boolean locked) {
  }

  @Override
  public final void setHasNextItem(boolean hasNext) {
  }

  @Override
  public final int getCurrentPosition() {
    // Milliseconds; 0 before a player exists or after it has been released.
    return player == null ? 0 : player.getCurrentTimeMillis();
  }

  @Override
  public final int getDuration() {
    return player == null ? 0 : player.getDurationMillis();
  }

  @Override
  public final void pause() {
    // Cleared even without a player, so a pending initialization cues instead of loading.
    autoPlay = false;
    if (player != null) {
      try {
        player.pause();
      }
      catch(IllegalStateException e) {
      }
    }
  }

  @Override
  public final void seekTo(long milliSeconds) {
    if (player != null) {
      player.seekToMillis((int)milliSeconds);
    }
  }

  @Override
  public final void stop() {
  }

  @Override
  public final void reload() {
  }

  @Override
  public final void setFullscreen(boolean fullscreen) {
    // Acts only when a player exists and the requested state differs. The flag is updated before
    // the call, so the request is recorded even if the player throws.
    if (player != null && fullscreenRequested != fullscreen) {
      fullscreenRequested = fullscreen;
      try {
        player.setFullscreen(fullscreen);
      }
      catch(IllegalStateException e) {
      }
    }
  }

  @Override
  public final void release() {
    // Clearing media first means later callbacks see a null video id and title, and onPlaying
    // reports content id 0.
    media = null;
    if (player != null) {
      try {
        if (fullscreenRequested) {
          // The player is released in onFullscreen() once fullscreen has been left
          fullscreenRequested = false;
          releasingFullscreen = true;
          player.setFullscreen(false);
        }
        else {
          // The field is nulled, so a later setMediaItem or play starts a fresh initialization.
          YouTubePlayer p = player;
          player = null;
          p.release();
        }
      }
      catch(IllegalStateException e) {
      }
    }
    if (frame != null) {
      frame.setVisibility(View.GONE);
    }
  }

  @Override
  public final void onInitializationSuccess(YouTubePlayer.Provider provider,
      YouTubePlayer youTubePlayer, boolean wasRestored) {
    DebugLog.logTrace(logTag, "YouTube player initialized");

    // A player from an earlier initialization is detached from its listeners and released, so only
    // the new one reports to this object.
    if (player != null && player != youTubePlayer) {
      YouTubePlayer p = player;
      player = null;
      p.setOnFullscreenListener(null);
      p.setPlayerStateChangeListener(null);
      p.setPlaybackEventListener(null);
      p.release();
    }

    player = youTubePlayer;
    initializing = false;

    if (!isTablet) {
      youTubePlayer.setShowFullscreenButton(false);
    }
    youTubePlayer.setFullscreenControlFlags(8);

    // setFullscreen needs player to be set, which is why the assignment comes above this call.
    if (videoView.isFullscreen()) {
      setFullscreen(true);
    }
    youTubePlayer.setOnFullscreenListener(this);
    youTubePlayer.setPlayerStateChangeListener(this);
    youTubePlayer.setPlaybackEventListener(this);

    // A fresh player resets playbackState to none and loads or cues the current item. A restored
    // player instead resumes if it was loading or playing (state 1 or 2).
    if (!wasRestored) {
      playbackState = 0;
      String videoId = getVideoId();
      if (!TextUtils.isEmpty(videoId)) {
        if (autoPlay) {
          youTubePlayer.loadVideo(videoId);
        }
        else {
          youTubePlayer.cueVideo(videoId);
        }
      }
      videoView.setVideoSize(16, 9);
    }
    else {
      if (playbackState == 2 || playbackState == 1) {
        youTubePlayer.play();
      }
    }
  }

  @Override
  public final void onInitializationFailure(YouTubePlayer.Provider provider,
      YouTubeInitializationResult result) {
    DebugLog.logTrace(logTag, "YouTube player initialization failed: " + result);
    initializing = false;
    videoView.onPlayerError(this, "Unable to initialize YouTube video player.", false);
    frame.setVisibility(View.GONE);

    DebugLog.logInfo(logTag, "YouTube API error: " + result);
    AnalyticsTracker.trackEvent("YouTubeApi", "video_error", result.toString());

    // For errors the user can fix, the API's own error dialog is shown over the activity, with
    // request code 0, if the activity is still alive.
    if (result.isUserRecoverableError()) {
      if (AppUtils.isActivityAlive(activity)) {
        result.getErrorDialog(activity, 0).show();
      }
    }
  }

  @Override
  public final void setPendingResume() {
    if (player == null) {
      return;
    }
    // The position is saved only while loading, playing or paused (states 1, 2 and 3).
    if (playbackState == 2 || playbackState == 1 || playbackState == 3) {
      try {
        lastPosition = player.getCurrentTimeMillis();
      }
      catch(IllegalStateException e) {
      }
    }
  }

  @Override
  public final void onStarted() {
  }

  @Override
  public final void onRestoreTimeout(int state, long position) {
  }

  // YouTubePlayer.PlaybackEventListener

  @Override
  public final void onPlaying() {
    // Repeated onPlaying calls while already playing are ignored. For example: first play reports
    // onPlayerStarted, a pause sets state 3, and the next onPlaying reports onPlayerResumed.
    if (playbackState != 2) {
      if (!hasStarted) {
        hasStarted = true;
        videoView.onPlayerStarted(this, media != null ? media.getContentId() : 0);
      }
      else {
        // BaseVideoPlayer.play reports a resume the same way.
        videoView.onPlayerResumed(this);
      }
      playbackState = 2;
    }
  }

  @Override
  public final void onSeekTo(int playerTimeMillis) {
  }

  @Override
  public final void onPaused() {
    // Only leaving loading or playing notifies the view; pausing from paused or ended does not
    // notify again.
    if (playbackState == 2 || playbackState == 1) {
      playbackState = 3;
      // onPlayerStopped shows the play action.
      videoView.onPlayerStopped(this);
    }
  }

  @Override
  public final void onBuffering(boolean isBuffering) {
  }

  @Override
  public final void onStopped() {
    // A stop is handled exactly like a pause.
    onPaused();
  }

  // YouTubePlayer.PlayerStateChangeListener

  @Override
  public final void onAdStarted() {
    AnalyticsTracker.trackEvent("YouTubeApi", "ad_started");
    AdFrequencyManager.requestPrerolls(2);
  }

  @Override
  public final void onError(YouTubePlayer.ErrorReason reason) {
    // Treated as a pause so the view shows its play action, then the loading overlay is hidden.
    onPaused();
    videoView.hideLoadingOverlay();

    // Unauthorized-overlay and network errors are not tracked. Other errors are tracked with the
    // title and video id, which become the text "null" when there is no media.
    if (reason != YouTubePlayer.ErrorReason.UNAUTHORIZED_OVERLAY && reason != YouTubePlayer.ErrorReason.NETWORK_ERROR) {
      AnalyticsTracker.trackEvent("YouTubeApi", "error: " + reason.toString(), getTitle() + ": " + getVideoId());
    }

    // When the user declines restricted content, the view loads its embedded fallback with the
    // current autoPlay and this player is released.
    if (reason == YouTubePlayer.ErrorReason.USER_DECLINED_RESTRICTED_CONTENT) {
      videoView.loadEmbeddedYouTubeVideo(autoPlay);
      release();
    }
  }

  @Override
  public final void onLoaded(String videoId) {
  }

  @Override
  public final void onLoading() {
    videoView.hideLoadingOverlay();
  }

  @Override
  public final void onVideoEnded() {
    // Ignores a repeated end callback. Because the player is released and nulled here, a later
    // play or setMediaItem starts a new initialization.
    if (playbackState == 4) {
      return;
    }
    playbackState = 4;
    hasStarted = false;
    videoView.onPlayerCompleted(this);
    player.release();
    player = null;
  }

  @Override
  public final void onVideoStarted() {
    // Unless it is already playing, the state becomes loading (1). A later onPlaying then still
    // reports a start, and a pause from loading notifies the view.
    if (isPlaying()) {
      onPlaying();
    }
    else {
      videoView.hideLoadingOverlay();
      playbackState = 1;
    }
  }

  // YouTubePlayer.OnFullScreenListener

  @Override
  public final void onFullscreen(boolean fullscreen) {
    // Reached after release asked the player to leave fullscreen; the player is released now
    // rather than reporting the change to the view.
    if (releasingFullscreen) {
      YouTubePlayer p = player;
      player = null;
      p.release();
      releasingFullscreen = false;
    }
    else {
      // A fullscreen change made by the user or the player is mirrored here, so setFullscreen does
      // not issue it again.
      fullscreenRequested = fullscreen;
      String videoId = getVideoId();
      Object thumbnail = getThumbnail();
      videoView.onPlayerFullscreenChanged(this, fullscreen);
    }
  }
}
