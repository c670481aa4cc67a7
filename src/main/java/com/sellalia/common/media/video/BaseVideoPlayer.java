/*
 * Wraps an Android MediaPlayer and a SurfaceView into a player that opens a stream URL, then
 * starts once the player is prepared and the surface has the video's size. Control calls such as
 * play, pause, seekTo and setMediaItem set targetState, and the MediaPlayer and SurfaceHolder
 * callbacks move playerState toward it. resumePosition and lastPosition carry the playback
 * position across player releases, reopenings and surface recreation. Failures are retried, or an
 * HLS playlist URL is rewritten to drop its highest version. Subclasses supply onPlaybackFailed
 * and may cap versions through isAdaptiveAllowed, and the nested enum names provider error codes
 * for reportPlaybackError.
 */
package com.sellalia.common.media.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.sellalia.common.R;
import com.sellalia.common.media.PlaybackSource;
import com.sellalia.common.media.PlaybackTracker;
import com.sellalia.common.media.cast.CastManager;
import com.sellalia.common.util.AppUtils;
import com.sellalia.common.util.DebugLog;

import java.io.IOException;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

/**
 * Base implementation for a video player with retries and bitrate switching.
 */
public abstract class BaseVideoPlayer implements MediaPlayer.OnBufferingUpdateListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
    MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,
    MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback, PlaybackController {

  /**
   * State codes for playerState and targetState. isPlayerReady rejects ERROR, IDLE and PREPARING,
   * so PREPARED, STARTED, PAUSED, COMPLETE and TRANSITION all allow calls on mediaPlayer.
   */
  private static final int STATE_ERROR = -1;
  private static final int STATE_IDLE = 0;
  private static final int STATE_PREPARING = 1;
  private static final int STATE_PREPARED = 2;
  private static final int STATE_STARTED = 3;
  private static final int STATE_PAUSED = 4;
  private static final int STATE_COMPLETE = 5;
  /**
   * TRANSITION marks a seek in flight. onSeekComplete replaces it with targetState, and the
   * position listener skips ticks during it so lastPosition keeps the requested position.
   */
  private static final int STATE_TRANSITION = 6;

  final protected Activity activity;
  final protected VideoView videoView;
  final protected SurfaceView surfaceView;
  final protected Context context;

  public VideoControls controls;
  final protected Class<?> logTag = getClass();
  /**
   * Milliseconds a finished seek may overshoot seekFromPosition before onSeekComplete seeks back
   * to 0; only checked when seekCheckEnabled, which the constructor sets to false.
   */
  final private int seekTolerance;
  final private boolean seekCheckEnabled;

  /**
   * Last size reported by surfaceChanged; onPrepared starts playback directly only when it equals
   * the video size.
   */
  private int surfaceWidth;
  private int surfaceHeight;

  private int videoWidth;
  private int videoHeight;

  /** Position in milliseconds to resume from */
  private int resumePosition;
  /** Last known playback position in milliseconds */
  private int lastPosition;
  /**
   * Target of the last seek on a ready player, compared in onSeekComplete.
   */
  private int seekFromPosition;
  private int bufferPercent;

  private Map<String, String> requestHeaders;
  protected Uri mediaUri;
  protected PlaybackSource currentItem;
  protected MediaPlayer mediaPlayer;
  protected SurfaceHolder surfaceHolder;

  /**
   * playerState tracks mediaPlayer itself, while targetState holds the requested state, applied
   * once preparation or the surface catches up.
   */
  protected int playerState = STATE_IDLE;
  protected int targetState = STATE_IDLE;
  protected boolean streaming;
  protected boolean unsupportedFormat;

  /**
   * Reopen attempts for non-streaming failures in onError, where more than 4 gives up; openUrl and
   * every playlist rewrite set it back to 0.
   */
  protected int retryCount;
  /**
   * Set by setPendingResume; the next surfaceDestroyed turns it into pendingSurfaceRestore instead
   * of releasing a ready player.
   */
  private boolean pendingSurfaceResume;
  /** Keep the player across a surface change and restore it on error. */
  private boolean pendingSurfaceRestore;
  private boolean controlsLocked;
  /**
   * Set when releasePlayer hides a visible surface; onPrepared makes the surface visible again.
   */
  private boolean showSurfaceOnPrepare;
  private boolean surfaceHidden;
  private boolean firstStartDone;
  /** Playback has completed normally. */
  private boolean playbackCompleted;
  private boolean errorReported;
  /**
   * Set by seekTo when a seek past 10 s still reads position 0, so onVideoSizeChanged repeats the
   * seek.
   */
  private boolean seekOnSizeReady;
  /**
   * After the first playlist rewrite, retries no longer overwrite the saved resume position.
   */
  private boolean bitrateSwitched;
  private PlaybackTracker.ProgressListener positionListener;

  public BaseVideoPlayer(final Activity activity, final VideoView videoView) {
    this.activity = activity;
    this.videoView = videoView;
    surfaceView = (SurfaceView) videoView.findViewById(R.id.video_surface);
    context = videoView.getContext();
    seekTolerance = 2000;
    seekCheckEnabled = false;
    videoWidth = 0;
    videoHeight = 0;
    playerState = STATE_IDLE;
    targetState = STATE_IDLE;

    surfaceView.setBackgroundDrawable(null);
    // Tracker ticks update lastPosition under the player's lock, only while the player is ready
    // and not seeking, so getCurrentPosition has a value to fall back on once the player is gone.
    positionListener = new PlaybackTracker.ProgressListener() {
      @Override
      public void onInterval(final long position) {
        synchronized (BaseVideoPlayer.this) {
          if (isPlayerReady() && playerState != STATE_TRANSITION) {
            lastPosition = (int) position;
          }
        }
      }
    };
  }

  @Override
  public void setSurfaceHidden(final boolean hidden, final boolean play) {
    // Only a change acts. Hiding just records the flag, which makes play return early. Unhiding
    // reopens a new player at resumePosition, or from 0 if the last playback completed.
    if (hidden != surfaceHidden) {
      surfaceHidden = hidden;
      if (!surfaceHidden) {
        showSurface();
        if (playbackCompleted) {
          resumePosition = 0;
          lastPosition = 0;
        }
        openPlayer(true, play ? STATE_STARTED : STATE_PAUSED);
        surfaceView.requestLayout();
        surfaceView.invalidate();
      }
    }
  }

  @Override
  public void setMediaItem(final PlaybackSource item, final boolean play) {
    currentItem = item;
    final String url = item.streamUrl;
    // An item with a null or empty streamUrl is stored as current, but nothing is opened.
    if (!TextUtils.isEmpty(url)) {
      openUrl(url, play);
    }
  }

  /**
   * Starts a new item: clears completion, retry and bitrate state and the resolution list, shows
   * buffering, and prepares the URL with ".flv" rewritten to ".mp4", capped only when
   * isAdaptiveAllowed returns true.
   */
  final protected void openUrl(final String url, final boolean play) {
    firstStartDone = false;
    playbackCompleted = false;
    retryCount = 0;
    bitrateSwitched = false;
    if (controls != null) {
      controls.setResolutionList(null);
    }
    videoView.onPlayerBuffering(this, true);
    if (!surfaceHidden) {
      // Show surface after triggering player activation
      showSurface();
    }

    prepareUrl(toMp4Url(url), play, isAdaptiveAllowed());
  }

  final protected Object getMediaTag() {
    return currentItem != null ? currentItem.content.extra : null;
  }

  /**
   * Reload the given URL, reusing the current player if there is one.
   *
   * @param capResolution true to skip versions above the maximum resolution
   */
  final void reloadUrl(final String url, final boolean capResolution) {
    // With a live player this resets and re-prepares the same MediaPlayer instead of building a
    // new one, saving the current position in resumePosition so onPrepared seeks back to it.
    videoView.onPlayerBuffering(this, true);
    String mp4Url = toMp4Url(url);
    if (mediaPlayer == null) {
      prepareUrl(mp4Url, true, capResolution);
    } else {
      mediaUri = Uri.parse(mp4Url);
      // With reopen false, switchBitrate only rewrites mediaUri to put the preferred version
      // first; a URL without a playlist postfix keeps the parsed form.
      switchBitrate(false, capResolution, false);
      requestHeaders = null;
      this.resumePosition = getCurrentPosition();
      if (mediaUri != null && surfaceHolder != null) {
        videoView.onPlayerBuffering(this, true);
        // Ask other music players to pause
        final Intent intent = new Intent("com.android.music.musicservicecommand");
        intent.putExtra("command", "pause");
        context.sendBroadcast(intent);

        // reset returns the MediaPlayer to its idle state, which setDataSource requires before the
        // player can be prepared again.
        mediaPlayer.reset();
        playerState = STATE_IDLE;
        try {
          bufferPercent = 0;
          mediaPlayer.setDataSource(context, mediaUri, requestHeaders);

          playerState = STATE_PREPARING;
          mediaPlayer.prepareAsync();
        } catch (final IOException ex) {
          DebugLog.logWarn(logTag, "Unable to open content: " + mediaUri);
          playerState = STATE_ERROR;
          targetState = STATE_ERROR;
          onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        } catch (final IllegalArgumentException ex) {
          DebugLog.logWarn(logTag, "Unable to open content: " + mediaUri);
          playerState = STATE_ERROR;
          targetState = STATE_ERROR;
          onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        } catch (final IllegalStateException ex) {
          DebugLog.logWarn(logTag, "Unable to open content: invalid state");
          playerState = STATE_ERROR;
          targetState = STATE_ERROR;
          onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
      }
    }
  }

  /**
   * Subclasses return true to drop playlist versions above 1440 in switchBitrate.
   */
  protected boolean isAdaptiveAllowed() {
    return false;
  }

  /**
   * Registering as holder callback lets surfaceCreated, surfaceChanged and surfaceDestroyed drive
   * the player.
   */
  protected void showSurface() {
    surfaceView.getHolder().addCallback(this);
    surfaceView.setVisibility(View.VISIBLE);
  }

  /**
   * Playback always restarts at position 0. While the surface is hidden the player is not opened
   * until setSurfaceHidden(false). Any exception, for example from switchBitrate, reports failure
   * with codes 0.
   */
  private void prepareUrl(final String url, final boolean play, final boolean adaptive) {
    try {
      mediaUri = Uri.parse(url);
      switchBitrate(false, adaptive, false);
      requestHeaders = null;
      resumePosition = 0;
      lastPosition = 0;

      if (!surfaceHidden) {
        openPlayer(true, play ? STATE_STARTED : STATE_PAUSED);
        surfaceView.requestLayout();
        surfaceView.invalidate();
      }
    } catch (final Exception e) {
      onPlaybackFailed(url, 0, 0);
    }
  }

  @SuppressWarnings("deprecation")
  protected void openPlayer(final boolean reset, final int nextState) {
    playbackCompleted = false;
    if (mediaUri == null) {
      targetState = nextState;
      return;
    }

    videoView.onPlayerBuffering(this, true);
    // Ask other music players to pause
    final Intent intent = new Intent("com.android.music.musicservicecommand");
    intent.putExtra("command", "pause");
    context.sendBroadcast(intent);

    if (reset) {
      streaming = false;
      errorReported = false;
    }

    // The new player is created before releasePlayer(true) drops the old one; that call resets and
    // releases the old one in the background, sets targetState to IDLE (overwritten below) and
    // removes positionListener, which the next line adds back.
    final MediaPlayer player = new MediaPlayer();
    releasePlayer(true);
    videoView.addAnalyticsListener(positionListener);
    try {
      mediaPlayer = player;
      mediaPlayer.setOnPreparedListener(this);
      mediaPlayer.setOnVideoSizeChangedListener(this);
      mediaPlayer.setOnCompletionListener(this);
      mediaPlayer.setOnErrorListener(this);
      mediaPlayer.setOnBufferingUpdateListener(this);
      mediaPlayer.setOnSeekCompleteListener(this);
      mediaPlayer.setOnInfoListener(this);

      bufferPercent = 0;
      mediaPlayer.setDataSource(context, mediaUri, requestHeaders);
      // Without a holder the display is attached later in surfaceCreated.
      if (surfaceHolder != null) {
        mediaPlayer.setDisplay(surfaceHolder);
        mediaPlayer.setScreenOnWhilePlaying(true);
      }
      mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

      playerState = STATE_PREPARING;
      targetState = nextState;
      mediaPlayer.prepareAsync();
      // Posted to the UI thread because the MediaPlayer callbacks and this method may not run on
      // it; the flag is true only for a live current item.
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          onLoadingChanged(currentItem != null && currentItem.isLiveStream());
        }
      });
    } catch (final IOException ex) {
      DebugLog.logWarn(logTag, "Unable to open content: " + mediaUri);
      playerState = STATE_ERROR;
      targetState = STATE_ERROR;
      onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
    } catch (final IllegalArgumentException ex) {
      DebugLog.logWarn(logTag, "Unable to open content: " + mediaUri);
      playerState = STATE_ERROR;
      targetState = STATE_ERROR;
      onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
    } catch (final IllegalStateException ex) {
      DebugLog.logWarn(logTag, "Unable to open content: invalid state");
      playerState = STATE_ERROR;
      targetState = STATE_ERROR;
      onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
    }
  }

  static private String toMp4Url(final String url) {
    // Replaces every ".flv" anywhere in the string, e.g. "a.flv?x=1" becomes "a.mp4?x=1".
    return url.replace(".flv", ".mp4");
  }

  protected void onLoadingChanged(final boolean live) {
    // default none
  }

  @Override
  public void onVideoSizeChanged(final MediaPlayer player, final int width, final int height) {
    // Sizes read from the player win; the callback's width and height only fill a dimension still
    // 0. Fixing the holder to the video size leads to surfaceChanged with matching dimensions,
    // where playback can start.
    readVideoSize(player);
    if (videoWidth == 0) {
      videoWidth = width;
    }
    if (videoHeight == 0) {
      videoHeight = height;
    }
    if (videoWidth != 0 && videoHeight != 0) {
      surfaceView.getHolder().setFixedSize(videoWidth, videoHeight);
      surfaceView.requestLayout();
      videoView.setVideoSize(videoWidth, videoHeight);
    }
    // Repeats a far seek that seekTo could not complete before the size was known.
    if (seekOnSizeReady) {
      seekOnSizeReady = false;
      if (resumePosition != 0) {
        seekTo(resumePosition);
      }
    }
  }

  @Override
  public void onPrepared(final MediaPlayer player) {
    // Playback starts here only when the surface already has the video's size, or the size is
    // unknown; otherwise surfaceChanged starts it after setFixedSize takes effect.
    playerState = STATE_PREPARED;
    if (controls != null) {
      controls.setEnabled(true);
    }
    readVideoSize(player);
    videoView.setVideoSize(videoWidth, videoHeight);
    if (showSurfaceOnPrepare) {
      showSurfaceOnPrepare = false;
      surfaceView.setVisibility(View.VISIBLE);
    }
    // resumePosition comes from a release, retry, reload, bitrate switch or a seek made before the
    // player was ready.
    if (resumePosition != 0) {
      seekTo(resumePosition);
    }

    // Stays true only when play was called here; otherwise controls are refreshed with force false
    // below.
    boolean startPlayer = true;
    if (videoWidth != 0 && videoHeight != 0) {
      surfaceView.getHolder().setFixedSize(videoWidth, videoHeight);
      if (surfaceWidth == videoWidth && surfaceHeight == videoHeight) {
        if (targetState == STATE_STARTED) {
          play();
        } else {
          startPlayer = false;
        }
        updateControlsVisibility(startPlayer);
      } else {
        // We'll start the player once the surface is ready
        startPlayer = false;
      }
    } else if (targetState == STATE_STARTED) {
      play();
    } else {
      startPlayer = false;
    }
    videoView.onPlayerBuffering(this, false);

    if (!startPlayer) {
      updateControlsVisibility(false);
    }
  }

  /**
   * On IllegalStateException the size fields keep their previous values.
   */
  private void readVideoSize(final MediaPlayer player) {
    if (player != null) {
      try {
        videoWidth = player.getVideoWidth();
        videoHeight = player.getVideoHeight();
      } catch (final IllegalStateException e) {
        DebugLog.logInfo(getClass(), "Exception in getting video width or height"
            + e.getMessage());
      }
    }
  }

  /**
   * Calls showControls with 3000 while playing or forced, otherwise with 0; nothing is done while
   * controls are locked.
   */
  void updateControlsVisibility(final boolean force) {
    if (controls != null && !controlsLocked) {
      final boolean visible = isPlaying() || force;
      if (visible) {
        controls.showControls(3000);
      } else {
        controls.showControls(0);
      }
    }
  }

  @Override
  public void setControlsLocked(final boolean locked) {
    controlsLocked = locked;
    if (locked && controls != null && controls.isShowing()) {
      controls.hide();
    }
  }

  public void setControlListener(final VideoControls.ControlsListener listener) {
    if (controls != null) {
      controls.setEventListener(listener);
    }
  }

  @Override
  public void onCompletion(final MediaPlayer player) {
    // The progress thread's near-end delivery and the player's own completion can both arrive;
    // the end is handled once, until the player starts again.
    if (playerState == STATE_COMPLETE) {
      return;
    }
    // Also clears firstStartDone so the next play reports a fresh start, and playbackCompleted
    // makes play restart from 0.
    playerState = STATE_COMPLETE;
    targetState = STATE_COMPLETE;
    firstStartDone = false;
    playbackCompleted = true;
    videoView.onPlayerCompleted(this);
    if (controls != null) {
      controls.hide();
    }
  }

  final protected String getMediaUrl() {
    return mediaUri == null ? null : mediaUri.toString();
  }

  @Override
  public void onSeekComplete(final MediaPlayer player) {
    // Callbacks from a player already replaced are ignored.
    if (player == mediaPlayer) {
      if (playerState == STATE_TRANSITION) {
        playerState = targetState;
      }
      // Example: a seek from 60000 that lands at 63000 overshoots by 3000, more than 2000, so
      // playback restarts at 0.
      if (seekCheckEnabled
          && player.getCurrentPosition() - seekFromPosition > seekTolerance) {
        seekFromPosition = 0;
        mediaPlayer.seekTo(0);
      }
    }
  }

  /**
   * Pick the version of an HLS playlist to play, dropping the highest one on restart.
   *
   * @return true if the playlist was rewritten
   */
  private boolean switchBitrate(final boolean restart, final boolean adaptive,
      final boolean reopen) {
    // Splits the part before the playlist postfix on commas: the first field is the initial
    // segment and the rest are integer versions. Example with "base,480,720,1080", targetWidth
    // 800, no restart: best is 720 and the URL becomes "base,720,1080,480," plus suffix. With
    // restart, 1080 is dropped, giving "base,720,480," plus suffix.
    String url = getMediaUrl();
    if (url == null) {
      return false;
    }
    final int playlistIndex = url.lastIndexOf(context
        .getString(R.string.hls_play_list_postfix));

    if (playlistIndex < 0) {
      // Not HLS playlist
      return false;
    }

    final String suffix = url.substring(playlistIndex, url.length());
    url = url.substring(0, playlistIndex);

    final String[] bitrates = url.split(",");

    if (bitrates.length <= 2) {
      // Only initial segment and one version
      return false;
    }

    final String initial = bitrates[0];

    // Descending order, so first() is the highest version and last() the lowest; duplicate
    // versions collapse into one.
    final TreeSet<Integer> allVersions = new TreeSet<Integer>(new Comparator<Integer>() {

      @Override
      public int compare(final Integer lhs, final Integer rhs) {
        return rhs - lhs;
      }
    });
    int bestVersion = -1;
    final int maxWidth = 1440;
    // The smaller of AppUtils.getImageMaxSize(activity, true) and 1440; the best version is the
    // largest not above it.
    final int targetWidth = Math.min(AppUtils.getImageMaxSize(activity, true), maxWidth);

    for (int index = 1; index < bitrates.length; index++) {
      try {
        final Integer version = Integer.valueOf(bitrates[index]);
        if (adaptive && version > maxWidth) {
          continue;
        }
        allVersions.add(version);
        if (version <= targetWidth && version > bestVersion) {
          bestVersion = version;
        }
      } catch (final NumberFormatException ex) {
        DebugLog.logInfo(getClass(), "Invalid video bitrate: " + bitrates[index]);
      }
    }
    // When no version fits targetWidth, the lowest one is chosen.
    if (bestVersion < 0 && !allVersions.isEmpty()) {
      bestVersion = allVersions.last();
    }
    // If the dropped highest version was the chosen one, the next highest takes its place.
    if (restart && !allVersions.isEmpty()) {
      final Integer highestVersion = allVersions.first();
      allVersions.remove(highestVersion);
      if (highestVersion == bestVersion && !allVersions.isEmpty()) {
        bestVersion = allVersions.first();
      }
    }
    // A playlist with a single parsed version empties here on restart, so onError gives up.
    if (allVersions.isEmpty()) {
      // No version left to play
      return false;
    }

    final StringBuilder builder = new StringBuilder();
    builder.append(initial).append(',').append(bestVersion).append(',');

    for (final Integer version : allVersions) {
      if (version.intValue() != bestVersion) {
        builder.append(version).append(',');
      }
    }
    builder.append(suffix);

    mediaUri = Uri.parse(builder.toString());
    // The position is captured only at the first switch and before the second retry. retryCount
    // then restarts at 0, giving the new version its own retries.
    if (!bitrateSwitched && retryCount < 2) {
      // Store position at first restart, not for changing streams
      resumePosition = getCurrentPosition();
    }
    bitrateSwitched = true;
    retryCount = 0;

    // reopen opens with reset false, which keeps streaming and errorReported.
    if (reopen) {
      openPlayer(false, targetState);
    }
    return true;
  }

  @Override
  public boolean onError(final MediaPlayer player, final int framework, final int provider) {
    DebugLog.logInfo(logTag, "General Media Player Failure: " + framework
        + " (" + provider + ")");
    if (player == mediaPlayer) {
      final int previousState = playerState;
      playerState = STATE_ERROR;
      int nextState;
      // The player kept across a surface change failed; it is reopened in the requested state at
      // lastPosition.
      if (pendingSurfaceRestore) {
        pendingSurfaceRestore = false;
        nextState = targetState;
        targetState = STATE_ERROR;
        resumePosition = lastPosition;
      } else if (framework == MediaPlayer.MEDIA_ERROR_SERVER_DIED
          || framework == MediaPlayer.MEDIA_ERROR_UNKNOWN
          || currentItem != null && currentItem.isLiveStream()) {
        // Try another version before giving up
        if (!switchBitrate(true, isAdaptiveAllowed(), true)) {
          videoView.onPlayerError(this, null, true);
          releasePlayer(true);
        }
        return true;
      } else {
        nextState = targetState;
        targetState = STATE_ERROR;

        if (controls != null) {
          controls.hide();
        }
        // A player that fails while paused is not reopened here; its targetState stays ERROR until
        // surfaceCreated reopens it.
        if (previousState == STATE_PAUSED) {
          // Wait for restart of surface
          return true;
        }

        // Before streaming starts, attempts 1 to 4 reopen and the fifth failure calls
        // onPlaybackFailed; once a buffering update has set streaming, the first such error fails
        // at once.
        if (!streaming) {
          retryCount++;
        }
        if (streaming || retryCount > 4) {
          onPlaybackFailed(getMediaUrl(), framework, provider);
          return true;
        }
        // Only the first retry before any version switch restores lastPosition as the resume
        // point.
        if (!bitrateSwitched && retryCount < 2) {
          resumePosition = lastPosition;
        }
      }
      openPlayer(false, nextState);
    }
    return true;
  }

  final protected boolean reportPlaybackError(final String url, final int framework,
      final int provider) {
    boolean resetMedia = true;
    if (!errorReported) {
      errorReported = true;

      // A null URL takes the mp4 branch, so the framework code decides the error type.
      final String lcUrl = url == null ? null : url.toLowerCase(Locale.US);
      String errorType;
      if (lcUrl != null && !lcUrl.startsWith("http")) {
        errorType = "Invalid URL";
        resetMedia = false;
      } else if (lcUrl == null || lcUrl.endsWith(".mp4") || lcUrl.contains(".mp4?")
            || lcUrl.contains(".m3u8")) {
        if (framework == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
          errorType = "Server died";
          resetMedia = true;
        } else if (framework == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) {
          errorType = "No progressive playback";
          resetMedia = true;
        } else if (framework == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
          // For MEDIA_ERROR_UNKNOWN the provider code is looked up, e.g. -1004 gives "io".
          final PlayerErrorCode errorCode = PlayerErrorCode.fromCode(provider);
          if (errorCode == null) {
            errorType = "Unknown";
            if (DebugLog.debugEnabled) {
              errorType += ": " + provider;
            }
            resetMedia = true;
          } else {
            errorType = errorCode.toString();
            resetMedia = true;
          }
        } else {
          errorType = Integer.toString(framework);
          resetMedia = true;
        }
      } else {
        final int extPos = lcUrl.lastIndexOf('?');
        final int extEnd = extPos < 0 ? lcUrl.length() : extPos;
        final int dotPos = lcUrl.lastIndexOf('.', extEnd - 1);
        final int extStart = dotPos + 1;
        if (extStart >= 0) {
          final String extension = lcUrl.substring(extStart, extEnd);
          mediaUri = Uri.parse(url.substring(0, extStart) + "mp4" + url.substring(extEnd));
          // Characters other than a to z and 0 to 9 become underscores.
          errorType = "Invalid Type: "
              + extension.toLowerCase(Locale.US).replaceAll("[^a-z0-9]", "_");
          unsupportedFormat = true;
        } else {
          errorType = "Invalid Type";
        }
        resetMedia = false;
      }
      final String mode = streaming ? "streaming" : "starting";
      if (DebugLog.debugEnabled) {
        DebugLog.log(logTag, "Unable to play video due to error " + mode + ": " + errorType);
      }
    }
    return resetMedia;
  }

  @Override
  public void onBufferingUpdate(final MediaPlayer player, final int percent) {
    streaming = true;
    final VideoView videoView = this.videoView;
    if (this == videoView.getActivePlayer() && !videoView.errorShown) {
      try {
        final int duration = getDuration();
        final int position = getCurrentPosition();
        final int diff = duration - position;
        int buffered = percent;
        // At or past the end, the raw percent is shown unchanged.
        if (diff > 0) {
          final int adjusted = duration * percent - (position * 100);
          buffered = adjusted <= 0 ? 0 : adjusted / diff;
        }
        videoView.overlayController.setLoadingPercent(buffered);
      } catch (final IllegalStateException e) {
        // Player released
      }
    }
    bufferPercent = percent;
  }

  @Override
  public void surfaceChanged(final SurfaceHolder holder, final int format, final int width,
      final int height) {
    surfaceWidth = width;
    surfaceHeight = height;
    final boolean hasVideo = playerState == STATE_STARTED
        || targetState == STATE_STARTED;
    final boolean mediaSizeOk = videoWidth == width && videoHeight == height;
    if (mediaPlayer != null && hasVideo && mediaSizeOk) {
      if (resumePosition != 0) {
        if (playerState == STATE_STARTED) {
          // Pause before seeking to the resume position
          mediaPlayer.pause();
        }
        seekTo(resumePosition);
        play();
      } else if (targetState == STATE_STARTED) {
        play();
      }
    }
  }

  @Override
  public void surfaceCreated(final SurfaceHolder holder) {
    surfaceHolder = holder;
    if (mediaPlayer != null) {
      mediaPlayer.setDisplay(holder);
      mediaPlayer.setScreenOnWhilePlaying(true);
    }
    final int currentState = playerState;
    if (isPlayerReady()) {
      if (playerState == STATE_STARTED || targetState == STATE_STARTED) {
        videoView.addAnalyticsListener(positionListener);
        mediaPlayer.start();
      }
    } else if (!playbackCompleted && currentState != STATE_PREPARING) {
      openPlayer(false, targetState);
    }
  }

  @Override
  public void surfaceDestroyed(final SurfaceHolder holder) {
    surfaceHolder = null;
    if (pendingSurfaceResume && isPlayerReady()) {
      pendingSurfaceResume = false;
      pendingSurfaceRestore = true;
    } else if (showSurfaceOnPrepare && playerState == STATE_PREPARING) {
      // releasePlayer hid the surface for the next item, which is preparing; onPrepared shows it
      // again, so that player is kept.
    } else {
      if (controls != null) {
        controls.hide();
      }
      releasePlayer(false);
    }
  }

  @Override
  public void onRestoreTimeout(final int playerState, final long elapsed) {
    if (pendingSurfaceRestore) {
      // Time out old player without waiting for surfaceDestroyed
      if (elapsed > 5000) {
        activity.runOnUiThread(new Runnable() {

          @Override
          public void run() {
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
          }
        });
      }
    }
  }

  @Override
  public void release() {
    releasePlayer(true);
    surfaceView.setVisibility(View.GONE);
    surfaceView.getHolder().removeCallback(this);
  }

  /**
   * preparing true means a new player takes over: no position is saved and targetState becomes
   * IDLE. false saves the position into resumePosition and lastPosition for a later reopen.
   * Controls, the cast listener and positionListener are removed even when there is no player.
   */
  void releasePlayer(final boolean preparing) {
    final MediaPlayer player = mediaPlayer;

    if (player != null) {
      if (!preparing) {
        // mediaPlayer is still set here, so this reads the old player's position.
        this.resumePosition = getCurrentPosition();
      }
      // Same lock as the position listener, so no tick updates lastPosition after the state turns
      // IDLE.
      synchronized (this) {
        playerState = STATE_IDLE;
      }
      if (!preparing) {
        // Restore controller position without waiting for media release
        this.lastPosition = this.resumePosition;
      }
      mediaPlayer = null;
      if (surfaceView.getVisibility() == View.VISIBLE) {
        showSurfaceOnPrepare = true;
        surfaceView.setVisibility(View.INVISIBLE);
      }
      // Reset and release the old player in the background
      AppUtils.runInBackground(new Runnable() {

        @Override
        public void run() {
          player.reset();
          player.release();
        }
      }, "VideoReleaseThread");
      if (preparing) {
        targetState = STATE_IDLE;
      }
    }
    if (controls != null) {
      controls.hide();
      CastManager.getInstance().removeListener(controls);
    }
    final PlaybackTracker tracker = videoView.mediaAnalytics;
    synchronized (tracker.listeners) {
      tracker.listeners.remove(positionListener);
    }
  }

  @Override
  public void play() {
    if (surfaceHidden || playerState == STATE_STARTED) {
      return;
    }
    if (playbackCompleted) {
      this.resumePosition = 0;
      this.lastPosition = 0;
    }
    if (isPlayerReady()) {
      videoView.onPlayerBuffering(this, true);

      if (surfaceHolder != null) {
        mediaPlayer.start();
        playerState = STATE_STARTED;
        // firstStartDone is cleared by openUrl and onCompletion, so the start is reported once per
        // item or replay.
        if (!firstStartDone) {
          firstStartDone = true;
          surfaceView.setTag(true);
          videoView.onPlayerBuffering(this, false);
          if (currentItem != null) {
            videoView.onPlayerStarted(this, currentItem.getContentId());
          } else {
            // Without a current item the start is reported with content id 0.
            videoView.onPlayerStarted(this, 0);
          }
        } else {
          videoView.onPlayerResumed(this);
          videoView.onPlayerBuffering(this, false);
        }
      }
    } else if (playerState != STATE_PREPARING) {
      openPlayer(false, STATE_STARTED);
    }
    if (controls != null && controls.isShowing()) {
      controls.hide();
    }
    targetState = STATE_STARTED;
  }

  @Override
  public void pause() {
    pauseInternal(true);
  }

  final protected void pauseInternal(final boolean notifyView) {
    // targetState becomes PAUSED even when nothing is playing, so a preparing player stays paused
    // when onPrepared runs.
    if (isPlayerReady() && mediaPlayer.isPlaying()) {
      mediaPlayer.pause();
      playerState = STATE_PAUSED;
      if (notifyView) {
        videoView.onPlayerStopped(this);
      }
      updateControlsVisibility(false);
    }
    targetState = STATE_PAUSED;
  }

  @Override
  public void stop() {
    if (isPlaying()) {
      videoView.onPlayerStopped(this);
    }
    releasePlayer(false);
  }

  @Override
  public void reload() {
    openPlayer(false, STATE_PAUSED);
  }

  @Override
  public int getDuration() {
    // -1 while no player is ready.
    return isPlayerReady() ? mediaPlayer.getDuration() : -1;
  }

  @Override
  public int getCurrentPosition() {
    // Falls back to lastPosition when no player is ready, e.g. between a release and the next
    // prepare.
    return isPlayerReady() ? mediaPlayer.getCurrentPosition() : lastPosition;
  }

  @Override
  public void seekTo(final long milliseconds) {
    if (isPlayerReady()) {
      synchronized (this) {
        playerState = STATE_TRANSITION;
      }
    }
    lastPosition = (int) milliseconds;
    videoView.adjustAdBreakIndex(lastPosition, true);
    if (isPlayerReady()) {
      seekFromPosition = (int) milliseconds;
      mediaPlayer.seekTo((int) milliseconds);
      // A seek past 10 s that still reads position 0 is repeated in onVideoSizeChanged, and
      // resumePosition is kept until then.
      if ((int) milliseconds > 10 * 1000 && mediaPlayer.getCurrentPosition() == 0) {
        // Seek again once the video size is known
        seekOnSizeReady = true;
      } else {
        resumePosition = 0;
      }
    } else {
      resumePosition = (int) milliseconds;
    }
  }

  @Override
  public boolean isPlaying() {
    return mediaPlayer != null && isPlayerReady() && playerState != STATE_COMPLETE
        && mediaPlayer.isPlaying();
  }

  /**
   * Returns true if playback completed all the way to the end.
   */
  public boolean isCompleted() {
    // True only while targetState is still COMPLETE; play, pause and any reopen overwrite it.
    return targetState == STATE_COMPLETE;
  }

  public int getBufferPercentage() {
    // Last percentage from onBufferingUpdate; 0 when there is no player.
    return mediaPlayer != null ? bufferPercent : 0;
  }

  final protected boolean isPlayerReady() {
    return mediaPlayer != null && playerState != STATE_ERROR
        && playerState != STATE_IDLE && playerState != STATE_PREPARING;
  }

  @Override
  public boolean hasControls() {
    return controls != null;
  }

  @Override
  public void setPendingResume() {
    // Makes the next surfaceDestroyed keep a ready player instead of releasing it.
    pendingSurfaceResume = true;
  }

  @Override
  public void setFullscreen(final boolean fullscreen) {}

  @Override
  public void onStarted() {}

  @Override
  public void setSurfaceGone(final boolean gone) {
    surfaceView.setVisibility(gone ? View.GONE : View.VISIBLE);
  }

  @Override
  public void setHasNextItem(final boolean hasNextItem) {
    if (controls != null) {
      controls.setHasNext(hasNextItem);
    }
  }

  @Override
  public boolean onInfo(final MediaPlayer player, final int what, final int extra) {
    // Info events are not handled here and are reported as unconsumed.
    return false;
  }

  /**
   * Called by prepareUrl on any exception and by onError when retries run out.
   */
  protected abstract void onPlaybackFailed(final String url, final int framework,
      final int provider);

  /**
   * Names for the provider code that comes with MEDIA_ERROR_UNKNOWN, used by reportPlaybackError.
   */
  private static enum PlayerErrorCode {

    ALREADY_CONNECTED(-1000),
    NOT_CONNECTED(-1001),
    UNKNOWN_HOST(-1002),
    CANNOT_CONNECT(-1003),
    IO(-1004),
    CONNECTION_LOST(-1005),
    MALFORMED(-1007),
    OUT_OF_RANGE(-1008),
    BUFFER_TOO_SMALL(-1009),
    UNSUPPORTED(-1010),
    END_OF_STREAM(-1011),
    NO_LICENSE(-1014),
    FORMAT_CHANGED(-1012),
    DISCONTINUITY(-1013),
    DRM_UNKNOWN(-2000),
    DRM_NO_LICENSE(-2001),
    DRM_LICENSE_EXPIRED(-2002),
    DRM_SESSION_NOT_OPENED(-2003),
    DRM_DECRYPT_UNIT_NOT_INITIALIZED(-2004),
    DRM_DECRYPT(-2005),
    DRM_CANNOT_HANDLE(-2006),
    DRM_TAMPER_DETECTED(-2007),
    HEARTBEAT_AUTHENTICATION_FAILURE(-3000),
    HEARTBEAT_NO_ACTIVE_PURCHASE_AGREEMENT(-3001),
    HEARTBEAT_CONCURRENT_PLAYBACK(-3002),
    HEARTBEAT_UNUSUAL_ACTIVITY(-3003),
    HEARTBEAT_STREAMING_UNAVAILABLE(-3004),
    HEARTBEAT_CANNOT_ACTIVATE_RENTAL(-3005),
    HEARTBEAT_TERMINATE_REQUESTED(-3006);

    public final int errorCode;

    private PlayerErrorCode(final int errorCode) {
      this.errorCode = errorCode;
    }

    @Override
    public final String toString() {
      // Lower case with spaces, e.g. CONNECTION_LOST becomes "connection lost".
      return name().toLowerCase(Locale.US).replace('_', ' ') ;
    }

    /**
     * Linear scan over all values; returns null for a code not listed.
     */
    public static PlayerErrorCode fromCode(final int errorCode) {
      for (final PlayerErrorCode value : values()) {
        if (value.errorCode == errorCode) {
          return value;
        }
      }
      return null;
    }
  }
}
