package com.sellalia.common.media.video;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.TextView;

import com.comscore.streaming.StreamingTag;
import com.sellalia.common.BaseApplication;
import com.sellalia.common.R;
import com.sellalia.common.activities.lifecycle.LifecycleFragment;
import com.sellalia.common.activities.lifecycle.LifecycleHost;
import com.sellalia.common.analytics.AnalyticsTracker;
import com.sellalia.common.analytics.SessionTracker;
import com.sellalia.common.analytics.StatsPixel;
import com.sellalia.common.comscore.ComScoreTracker;
import com.sellalia.common.media.PlaybackSource;
import com.sellalia.common.media.PlaybackTracker;
import com.sellalia.common.media.PlayerOverlay;
import com.sellalia.common.media.audio.AudioService;
import com.sellalia.common.media.cast.CastManager;
import com.sellalia.common.network.MembershipManager;
import com.sellalia.common.network.ads.AdFrequencyManager;
import com.sellalia.common.network.content.AdBreak;
import com.sellalia.common.network.content.Content;
import com.sellalia.common.network.content.VideoVersion;
import com.sellalia.common.util.AppUtils;
import com.sellalia.common.util.DebugLog;
import com.sellalia.common.util.Preferences;
import com.sellalia.common.util.RetryBackoff;
import com.sellalia.common.view.ContentStartCountdownView;
import com.sellalia.common.view.ModifiedConfigLayoutInflater;
import com.sellalia.common.view.WindowToggleView;
import com.sellalia.common.view.image.AnimationImageView;
import com.sellalia.common.view.image.DownloadedImageView;

import java.util.Date;
import java.util.List;

public class VideoView extends WindowToggleView implements View.OnClickListener, LifecycleFragment.FragmentCallback, PlaybackSource.DetailCallback, PlayerOverlay.StateListener, CastManager.SessionListener, CastManager.MediaListener, CastManager.PlaybackListener, ContentStartCountdownView.CountdownFinishedListener {

  public VideoViewPlayerFrame playerFrame;	// Container for player subviews like SurfaceView
  public PlayerOverlay overlayController; // Controller for overlay views like thumbnail and error
  PlaybackTracker mediaAnalytics;
	
	private final Class<?> tagClass = getClass();
	
	public interface VideoEventListener {
    void onVideoStarted(Object object);
    void onVideoEnded(Object object); // End of video reached
    void onAdStateChanged(boolean adPlaying);

    void onNextRequested(boolean fullscreen);

	  void onRetryRequested(); // Retry requested (this interface is media info agnostic)
	  void onVideoResumed();
    void onFullscreenExit();
	}
	
	VideoEventListener eventListener;
  private LifecycleHost lifecycle; // Tracks activity lifecycle
	private boolean topContent;	// True if this video view is currently the top displayed content
  private boolean pausedForTop;	// True if the video was paused because the content was navigated away from

	private PlaybackSource mediaHolder;
  private boolean unlimitedCellData; // True if videos can be streamed on cellular internet without warning
	
	public boolean initialized;	// True if previously initialized. Some calls should only be done once
	private boolean playbackStarted;	// True after the player first starts until completed
  private boolean viewStarted;	// Sent initial view request if true
  private StatsPixel.StatsPixelBuilder statsBuilder; // Holds static stats pixel params
  private StatsPixel.ViewState trackingInfo; // Holds latest tracking info

  private boolean wasPlayingOnStop;
  private boolean firstStop = true; // True until the first stop has been handled

  private static int sessionViewCount;
  private static boolean phoneFullscreenAnimated;

  private boolean dialogHidden;
  private boolean hasNextVideo;

  private Activity activity;

  private boolean youtubeUnsupported;

  private static final int TYPE_NATIVE = 0;
  private static final int TYPE_YOUTUBE = 1;
  private static final int TYPE_EMBED = 2;
  private static final int TYPE_AD = 3;

  /**
   * Indexed by the TYPE_ constants.
   */
  private PlaybackController[] players = new PlaybackController[4];	// Array of active players
  private int activeType = -1;	// Currently active media type flag. value -1 used to indicate no type is active
  boolean playWhenReady; // True if play should be called automatically when player becomes ready
  boolean fromUserAction;

  private boolean resumeAfterDialog; // True if player was playing when a dialog was shown

  private boolean windowFocused = true;	    // True while window has focus, false when dialogs have focus
  private volatile boolean progressPaused;		    // True when progress checks are paused

  private boolean fullscreenAfterAnimation = false; // True if the fullscreen exit should be reported when animation finishes
	
	//
	// Thread to update the current position of the media player continuously
	private Thread progressThread;
	private final SparseArray<Object> progressCallbacks = new SparseArray<>(); // Video progress callbacks keyed by played position
	private int minutesReported;
	private int playedMs;
  private int reportedMs;

  int lastNonAdType = -1; // Last non-ad type played, or same as current if not an ad break
  public int maxPlayerWidth = -1;

  public int maxPlayerHeight = -1;

  private boolean replayPending; // True if a replay is waiting to occur
  private boolean hasError; // Playback has failed at some point.
  boolean errorShown; // True if an error message is currently actively shown
  boolean bufferingShown;
  private boolean bufferingNotified;
  long bufferStartMs;
  private long lastBufferCheckMs;

  private boolean restartPending; // True if the surface of the previous player should be restarted when switching back to it

  private int adBreakPosition;

  private SparseBooleanArray adBreaks; // Ad break positions
  private int nextAdBreakPos; // Next ad break position
  private int lastProgressMs; // Position of last stats progress report, in milliseconds
  private int reportIntervalMs; // Progress reporting interval

  private AnalyticsTracker.AnalyticsEvent pendingCallback;

  // Background audio service
  private boolean audioAllowed; // True if background audio is allowed
  private AudioService audioService;
  private Intent audioIntent;
  private boolean rebindOnResume;
  private boolean audioServiceStarted;// If true, audio service was started and user count incremented
  private boolean audioBindPending; // True while a bind request awaits its connection

  private boolean controlsReady = true; // True if controls are clickable and players will receive the play action callback

  RetryBackoff livestreamBackoff;  // Retry strategy for live streams

  private boolean casting;
  private boolean currentlyCasted;  // True when this media is the one being cast
  private long castPositionMs; // Milliseconds from last cast update
  private int resumePosition; // Saved resume position in seconds
  private boolean urlControlsFullscreenOnly;

  public void setUrlVideoControlsOnlyInFullscreen(boolean urlControlsFullscreenOnly) {
		this.urlControlsFullscreenOnly = urlControlsFullscreenOnly;
    PlaybackController player = players[TYPE_NATIVE];
		if (player != null) {
			((VideoPlayerController) player).fullscreenOnly = urlControlsFullscreenOnly;
    }
  }

  public static void resetSessionCount() {
    sessionViewCount = 0;
  }

	public VideoView(Context context) {
		super(context);
		initViews(context);
  }
	
	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
  }

  public VideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
  }

	private void initViews(Context context) {
    ModifiedConfigLayoutInflater.from(context).inflate(R.layout.video, this, true);

    // Store references to subviews where necessary
    playerFrame = (VideoViewPlayerFrame)findViewById(R.id.video_player_frame);
    playerFrame.setVideoView(this);
    playerFrame.setOnClickListener(this);

    DownloadedImageView thumbnail = (DownloadedImageView)findViewById(R.id.video_preview_image);
    thumbnail.setOnClickListener(this);
    View playButton = findViewById(R.id.video_button_play);
    playButton.setOnClickListener(this);
    View replayButton = findViewById(R.id.video_button_replay);
    replayButton.setOnClickListener(this);
    findViewById(R.id.resume_media).setOnClickListener(this);
    findViewById(R.id.start_from_beginning).setOnClickListener(this);

    PlayerOverlay.OverlayViews views = new PlayerOverlay.OverlayViews();
    views.controlsView = findViewById(R.id.video_overlay_frame);
    views.thumbnailView = thumbnail;
    views.endCardContainer = (ViewGroup) findViewById(R.id.end_card_frame);
    views.countdownView = (ContentStartCountdownView) findViewById(R.id.livestream_countdown);
    views.playButton = playButton;
    views.replayButton = replayButton;
    views.errorText = (TextView)findViewById(R.id.video_text_overlay);
    views.loadingView = (AnimationImageView)findViewById(R.id.video_loading_image);
    views.loadingPercentText = (TextView)findViewById(R.id.video_loading_percent);
    views.rootView = findViewById(R.id.video_blackout_overlay);
    views.resumeView = findViewById(R.id.resume_media_overlay);
    views.embedDisabledView = findViewById(R.id.embed_disabled_message);
    views.stateListener = this;
    overlayController = new PlayerOverlay(views);

    super.setPhoneFullscreenAnimated(phoneFullscreenAnimated);

    audioAllowed = BaseApplication.isOfflineEnabled();
    setFocusable(true);
    setFocusableInTouchMode(true);
		requestFocus();
		
		audioIntent = new Intent(BaseApplication.getAppContext(), AudioService.class);

    statsBuilder = new StatsPixel.StatsPixelBuilder()
        .setValid(true)
        .requireContent()
        .setRequestType(Content.ContentType2.VIDEO)
        .setCaptionCount(null)
        .includeDeviceInfo()
        .setType(StatsPixel.StatsType.VIDEO);

    mediaAnalytics = new PlaybackTracker();
    trackingInfo = new StatsPixel.ViewState();
  }
	
	//
	// Lifecycle
	//

	/**
	 * Initialize the video view with a set of things needed for it to work
	 * @param lockedActivity used as context for dialogs and such
   * @param host used to listen to fragment lifecycle
   * @param listener use as callback for video event notifications
	 */
  public final void initialize(Activity lockedActivity, LifecycleHost host, VideoEventListener listener) {

		if (DebugLog.debugEnabled) {
			if (initialized) {
        DebugLog.log(tagClass, "Initialize called more than once");
      }
			if (lockedActivity == null) {
        DebugLog.log(tagClass, "Activity cannot be null");
      }
		}
	
    topContent = true;
		initialized = true;
    activity = lockedActivity;
    lifecycle = host;
    eventListener = listener;

    // Phones use landscape-only fullscreen; tablets do not.
    setLandscapeOnlyFullscreen(!isTabletLayout());
		
		// Listen to activity lifecycle
    if (!listeningToLifecycle) {
      lifecycle.addListener(this);
      listeningToLifecycle = true;
    }
	}

  /**
   * Start loading a video.
   * @param mediaHolder media information to be played
   * @param playWhenReady whether to play when ready
   */
  public final void loadVideo(PlaybackSource mediaHolder, boolean playWhenReady) {
    if (mediaHolder == null) throw new NullPointerException("Cannot load video. MediaHolder is null");

    // These modes disable casting. youtubeUnsupported is set after the listeners are stopped and
    // cleared before they start, because setCastListening ignores a start while it is true.
    boolean castingUnsupported =
        mediaHolder.playbackMode == PlaybackSource.PlaybackMode.YOUTUBE_NATIVE ||
            mediaHolder.playbackMode == PlaybackSource.PlaybackMode.YOUTUBE_EMBED ||
            mediaHolder.playbackMode == PlaybackSource.PlaybackMode.YOUTUBE_NOT_SUPPORTED ||
            mediaHolder.playbackMode == PlaybackSource.PlaybackMode.NON_YOUTUBE_EMBED;
    if (castingUnsupported) {
      setCastListening(false);
      youtubeUnsupported = true;
      casting = false;
    }
    else {
      youtubeUnsupported = false;
      setCastListening(true);
    }

		// First check whether the content ID is changing. This could be "sticky" data from a previous media load
    boolean newContent = this.mediaHolder == null || mediaHolder.getContentId() != this.mediaHolder.getContentId();
    if (newContent) {
      viewStarted = false;
    }

		// Store media holder data
    this.mediaHolder = mediaHolder;

    statsBuilder.setSiteId(mediaHolder.content.siteId)
        .setContentId(mediaHolder.getContentId())
        .setRecordCount(mediaHolder.content.alternateMediaUsed ? mediaHolder.content.id : 0)
        .setRequestId(mediaHolder.content.title)
        .setLivestream(mediaHolder.isLiveStream());


    mediaAnalytics.setSource(mediaHolder, newContent);
    if (this.mediaHolder.content.alternateMediaUsed) {
      // Alternate media
      mediaAnalytics.setAnalyticsInfo("video_play_alt_media", this.mediaHolder.getContentId() + "-" + this.mediaHolder.content.id + "-" + this.mediaHolder.content.title);
    }
    else {
      // Regular video
      String category = this.mediaHolder.isLiveStream() ? "video_play_live" : "video";
      mediaAnalytics.setAnalyticsInfo(category, this.mediaHolder.getContentId() + "-" + this.mediaHolder.content.title);
    }

		// Reset state unless a replay is in progress, intentionally keeping the message visible
		if (!replayPending) {
      replayPending = false;
      lastNonAdType = -1;
      playbackStarted = false;
      controlsReady = true;
			hasError = false;
      restartPending = false;
			
			// Clear pending state so callbacks are clear to be reset/created
      adBreaks = null;
      nextAdBreakPos = -1;

      PlayerOverlay overlay = overlayController;
      boolean upcomingReset = this.mediaHolder.isUpcoming();
      if (overlay.thumbnailView != null) {
        overlay.thumbnailView.setImageDrawable(null);
      }
      // A countdown that is running for upcoming content is kept. Otherwise the overlay is reset
      // to NONE with the root view shown.
      if (!upcomingReset || overlay.state != PlayerOverlay.OverlayState.COUNTDOWN) {
        if (overlay.rootView != null) {
          overlay.rootView.setVisibility(View.VISIBLE);
        }
        overlay.setState(PlayerOverlay.OverlayState.NONE);
      }

      minutesReported = 0;
      reportedMs = 0;
    }
		
		// Set thumbnail and play button visibility

    setThumbnail(mediaHolder.thumbnailUrl);

    boolean upcoming = mediaHolder.isUpcoming();
		
		// Set the correct player type to be shown while loading and add it to the hierarchy
    // Show player if ready, or set initial mode
    if (casting && !upcoming) {
      overlayController.setStateWithAction(PlayerOverlay.OverlayState.READY, null);
      mediaHolder.fetchDetails(this, false);
      setCurrentlyCasted(mediaHolder.getContentId() == CastManager.getInstance().getCastingContentId());
    }
    else {
      if (upcoming) {
        // Start the countdown until the live date
        Date liveDate = mediaHolder.content.liveDate;
        PlayerOverlay overlay = overlayController;
        if (overlay.countdownView != null) {
          overlay.countdownView.startCountdown(liveDate, this);
          overlay.setState(PlayerOverlay.OverlayState.COUNTDOWN);
        }

        // Block playback until it is time
        playWhenReady = false;
      }

      PlaybackSource.PlaybackMode mode = mediaHolder.getModeWhenReady(this);

      // Initialize source based on the mode
      if (!upcoming || mode == PlaybackSource.PlaybackMode.DETAIL_NEEDED) {
        switch (mode) {
          case NATIVE_MULTI_RESOLUTION:
            loadMultiResolutionVideo(playWhenReady);
            break;
          case NATIVE_SINGLE_RESOLUTION:
            if (this.mediaHolder != null && !TextUtils.isEmpty(this.mediaHolder.streamUrl)) {
              if (DebugLog.debugEnabled) {
                Object tag = getMediaTag();
                DebugLog.logTrace(tagClass, "Load video" + (tag == null ? "" : " (" + tag + ")") + ": " + this.mediaHolder.streamUrl);
                if (!initialized) DebugLog.log(tagClass, "loadVideo called before initialized");
              }
              loadSingleResolutionVideo(playWhenReady);
            }
            break;
          case YOUTUBE_NATIVE:
            // Start loading YouTube video
            loadYouTubeVideo(playWhenReady);
            break;
          case YOUTUBE_EMBED:
            loadEmbeddedYouTubeVideo(playWhenReady);
            break;
          case NON_YOUTUBE_EMBED:
            // Start loading WebView
            loadEmbeddedVideo(playWhenReady);
            break;
          case DETAIL_NEEDED:
            setLoading(true);
            // Kept for onReady, which passes it to restartPlayback once details arrive.
            this.playWhenReady = playWhenReady;
            break;
          case DETAIL_ERROR:
            onFailed();
            break;
          default:
            break;
        }

        PlaybackController currentPlayer = getCurrentNonAdPlayer();
        if (currentPlayer != null && currentPlayer.hasControls()) {
          currentPlayer.setControlsLocked(upcoming);
        }
      }
    }
  }

  /**
   * Load multi-resolution native video using a MediaPlayer
   * @param playWhenReady whether to play when ready
   */
  private void loadMultiResolutionVideo(boolean playWhenReady) {
    SparseArray<VideoVersion> resolutions = mediaHolder != null ? mediaHolder.content.versions : null;
    if (resolutions != null && resolutions.size() != 0) {

      // Log the start of the media loading
      if (DebugLog.debugEnabled) {
        Object tag = getMediaTag();
        DebugLog.logTrace(tagClass, "Load video" + (tag == null ? "" : " (" + tag + ")") + ":");
        for (int k = 0; k < resolutions.size(); k++) {
          DebugLog.logTrace(tagClass, "   " + resolutions.keyAt(k) + ": " + resolutions.valueAt(k));
        }
        if (!initialized) DebugLog.log(tagClass, "loadVideo called before initialized");
      }

      loadSingleResolutionVideo(playWhenReady);
    }
  }

  /**
   * Load whatever MediaPlayer can play from the media info
   * @param playWhenReady whether to play when ready
   */
  private void loadSingleResolutionVideo(boolean playWhenReady) {
    bindAudioService();

    PlaybackController player = selectPlayer(TYPE_NATIVE, true);

    setAdBreaks(mediaHolder.adBreaks);

    // Load ad for pre-roll if needed
    if (playWhenReady) {
      maybePlayPreRoll();
    }

    // Set the media item for the player
    player.setMediaItem(mediaHolder, playWhenReady);
  }

  private void bindAudioService() {
    if (audioAllowed) {
      // Unbinding first keeps at most one binding. The user count is raised once per view until
      // unbindAudioService lowers it; the service is stopped when decrementUsers returns true.
      unbindAudioService();

      if (!casting && mediaHolder != null && !mediaHolder.isUpcoming() && !TextUtils.isEmpty(mediaHolder.resolvedUrl)) {
        if (!audioServiceStarted) {
          AudioService.incrementUsers();
          activity.startService(audioIntent);
          audioServiceStarted = true;
        }
        activity.bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        audioBindPending = true;
      }
    }
  }

  /**
   * Load native YouTube media
   * @param playWhenReady whether to play when ready
   */
  private void loadYouTubeVideo(boolean playWhenReady) {
    // Load YouTube media player if available
    if (mediaHolder != null && !TextUtils.isEmpty(mediaHolder.content.externalId)) {

      // Log event
      if (DebugLog.debugEnabled) {
        Object tag = getMediaTag();
        DebugLog.logTrace(tagClass, "Load YouTube video" + (tag == null ? "" : " (" + tag + ")") + ": " + mediaHolder.content.externalId);
        if (!initialized) DebugLog.log(tagClass, "loadYouTubeVideo called before initialized");
      }

      // Initialize and release any previous player
      PlaybackController player = selectPlayer(TYPE_YOUTUBE, true);
      // Releasing first drops any earlier YouTube session, even when the same player instance is
      // reused.
      player.release();

      // Set the media item for the player
      player.setMediaItem(mediaHolder, playWhenReady);
    }
  }

  /**
   * Load embedded YouTube media in a web view
   * @param playWhenReady whether to play when ready
   */
  final void loadEmbeddedYouTubeVideo(boolean playWhenReady) {
    if (mediaHolder != null && !TextUtils.isEmpty(mediaHolder.content.externalId)) {

      // Log event
      if (DebugLog.debugEnabled) {
        Object tag = getMediaTag();
        DebugLog.logTrace(tagClass, "Load Embedded YouTube video" + (tag == null ? "" : " (" + tag + ")") + ": " + mediaHolder.content.externalId);
        if (!initialized) DebugLog.log(tagClass, "loadEmbeddedYouTubeVideo called before initialized");
      }

      selectPlayer(TYPE_EMBED, true).setMediaItem(mediaHolder, playWhenReady);
    }
  }

  /**
   * Load embedded non-YouTube media in a web view
   * @param playWhenReady whether to play when ready
   */
  private void loadEmbeddedVideo(boolean playWhenReady) {
    // Load embedded player if available
    if (mediaHolder != null && !TextUtils.isEmpty(mediaHolder.content.embedCode)) {

      // Log event
      if (DebugLog.debugEnabled) {
        Object tag = getMediaTag();
        DebugLog.logTrace(tagClass, "Load Embedded video" + (tag == null ? "" : " (" + tag + ")") + ": " + mediaHolder.content.embedCode);
        if (!initialized) DebugLog.log(tagClass, "loadEmbeddedVideo called before initialized");
      }

      // Embedded playback is not supported before KitKat
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
        overlayController.setStateWithAction(PlayerOverlay.OverlayState.EMBED_DISABLED, PlayerOverlay.PlayAction.NONE);
      }
      else {
        // Initialize web view and load URL
        replayPending = false;
        overlayController.setStateWithAction(PlayerOverlay.OverlayState.NONE, PlayerOverlay.PlayAction.NONE);

        // Set the media item for the player
        PlaybackController player = selectPlayer(TYPE_EMBED, true);

        player.setMediaItem(mediaHolder, playWhenReady);
      }
    }
  }

  //
  // Ads
  //

  final void requestAdBreak(final int position, final boolean bumper, final boolean showAd) {
    // Requests may come from the progress thread, so the switch to the ad player is posted to the
    // UI thread.
    if (!bumper && !showAd) return;
    Runnable r = new Runnable() {
      @Override
      public void run() {

        // Stop current playback and switch to ad mode
        restartPending = true;
        // The interrupted player is remembered so it can resume after the ad. It is stopped and
        // hidden rather than released, so selectPlayer can bring its surface back; restartPending
        // asks for that restart.
        lastNonAdType = activeType;
        if (lastNonAdType != -1) {
          // Stop the current player directly without switching the active type
          PlaybackController currentPlayer = players[lastNonAdType];
          currentPlayer.setSurfaceHidden(true, false);
          currentPlayer.setControlsLocked(true);
          currentPlayer.stop();
          setLoading(true);
        }

        if (position <= 0 && showAd) {
          AdFrequencyManager.resetPrerollCount(getContext());
        }

        overlayController.controlsHidden = false;

        adBreakPosition = position;

        if (eventListener != null) eventListener.onAdStateChanged(false);

        // Only requests that show an ad pass an ad unit; a bumper-only request passes 0.
        int adUnit = showAd ? (DebugLog.debugEnabled ? R.string.ad_unit_debug : mediaHolder.videoSubType == Content.VideoSubType.MOVIE ? R.string.ad_unit_movie : R.string.ad_unit) : 0;
        ((AdsVideoPlayer)selectPlayer(TYPE_AD, false)).requestAdsFor(bumper, adUnit, mediaHolder);
      }
    };
    activity.runOnUiThread(r);
  }

  /**
   * showAd is stored in fromUserAction, which makes the next maybePlayPreRoll skip its pre-roll
   * once. While a replay is pending, the media is loaded without auto-play.
   */
  final void restartPlayback(boolean playWhenReady, boolean showAd) {
    if (mediaHolder != null) {
      this.playWhenReady = playWhenReady;
      this.fromUserAction = showAd;
      loadVideo(mediaHolder, playWhenReady && !replayPending);
    }
  }

  public int getVideoDuration() {
    int duration = 0;
    if (activeType != -1) {
      PlaybackController player = players[activeType];
      if (player != null) {
        duration = player.getDuration();
      }
    }
    return duration;
  }

	/**
	 * Add video analytics listener to receive callbacks during video playback
	 * @param listener called on various video events
	 */
  public final void addAnalyticsListener(PlaybackTracker.ProgressListener listener) {
    PlaybackTracker tracker = mediaAnalytics;
    synchronized (tracker.listeners) {
      if (!tracker.listeners.contains(listener)) {
        tracker.listeners.add(listener);
      }
    }
	}

  public void setUnlimitedCellData(boolean unlimitedCellData) {
    this.unlimitedCellData = unlimitedCellData;
  }

  public void setThumbnail(String url) {
    overlayController.setThumbnail(url);
	}

  /**
   * Set whether the replay button should be always shown instead of the replay thumbnail when a video is complete
   * @param alwaysShow true to always show the replay icon, false to show the default thumbnail instead
   */
  public void setShowReplayIconOnComplete(boolean alwaysShow) {
    overlayController.endCardEmpty = alwaysShow;
  }

  public void setHasNextVideo(boolean hasNextVideo) {
    this.hasNextVideo = hasNextVideo;
    PlaybackController active = getActivePlayer();
    if (active != null) {
      active.setHasNextItem(hasNextVideo);
    }
  }

  /**
   * A null or empty list leaves adBreaks as it was. Duplicate times collapse into one key, and
   * every break starts as not yet played.
   */
  public void setAdBreaks(final List<AdBreak> breaks) {
    if (breaks != null && !breaks.isEmpty()) {
      adBreaks = new SparseBooleanArray();
      for (AdBreak adBreak : breaks) {
        adBreaks.put(adBreak.timeInMilliseconds, false);
      }
      adjustAdBreakIndex(-1, false);
    }
  }

  /**
   * Sets nextAdBreakPos from a position in ms; SparseBooleanArray keeps its keys ascending. With
   * breaks at 30000, 60000 and 90000: playing at 45000 gives 60000. Seeking to 45000 gives 30000,
   * so a break that was jumped over still plays. Seeking past 90000 gives 90000, playing past it
   * gives -1, and a position of 0 or less gives 30000. A negative currentMs is first replaced by
   * the player's position.
   */
  final void adjustAdBreakIndex(int currentMs, boolean seeking) {
    if (adBreaks != null) {
      PlaybackController player = getCurrentNonAdPlayer();
      if (currentMs < 0 && player != null) {
        currentMs = player.getCurrentPosition();
      }

      int count = adBreaks.size();
      if (currentMs > 0) {
        nextAdBreakPos = -1;
        for (int i = 0; i < count; i++) {
          int timeInMilliseconds = adBreaks.keyAt(i);
          if (currentMs < timeInMilliseconds) {
            if (seeking && i > 0) {
              nextAdBreakPos = adBreaks.keyAt(i - 1);
            }
            else {
              nextAdBreakPos = timeInMilliseconds;
            }
            break;
          }
        }
        if (seeking && nextAdBreakPos < 0 && count > 0) {
          nextAdBreakPos = adBreaks.keyAt(count - 1);
        }
      }
      else {
        nextAdBreakPos = adBreaks.keyAt(0);
      }
    }
  }

  /**
   * Plays (or prepares to play) a pre-roll if needed based on the current state of things.
   * Otherwise does nothing.
   */
  private void maybePlayPreRoll() {
    // A true fromUserAction skips the pre-roll exactly once and is then cleared. Otherwise,
    // non-subscribers on free, non-alternate content get a pre-roll when it is a movie, when
    // prerollAllowed is 1, or when it is 2 or 3 and AdFrequencyManager reports one due.
    if (fromUserAction) fromUserAction = false;
    else {
      boolean playBumper = BaseApplication.isPushEnabled();
      boolean applicable = !MembershipManager.isSubscriber() && !mediaHolder.content.isPremium() && !mediaHolder.content.alternateMediaUsed;
      boolean show = applicable;
      if (show) {
        int allowed = mediaHolder.content.prerollAllowed;
        show = mediaHolder.videoSubType == Content.VideoSubType.MOVIE || allowed == 1 || ((allowed == 2 || allowed == 3) && AdFrequencyManager.isPrerollDue(getContext()));
      }
      // requestAdBreak ignores the call unless at least one of the two flags is true.
      if (playBumper || show) requestAdBreak(0, playBumper, show);
    }
  }

  @Override
  public void setLayoutParams(ViewGroup.LayoutParams params) {
    super.setLayoutParams(params);
    setMarginsVisible(isFullscreen());
  }

  private void setMarginsVisible(boolean fullscreen) {
    // Guards against calls made before initViews has assigned playerFrame.
    if (playerFrame != null) {
      int visible = fullscreen ? VISIBLE : GONE;
      View view = findViewById(R.id.video_margin_left);
      if (view != null) {
        view.setVisibility(visible);
      }
      view = findViewById(R.id.video_margin_right);
      if (view != null) {
        view.setVisibility(visible);
      }
      view = findViewById(R.id.video_margin_top);
      if (view != null) {
        view.setVisibility(visible);
      }
      view = findViewById(R.id.video_margin_bottom);
      if (view != null) {
        view.setVisibility(visible);
      }
    }
  }

  public int getContentId() {
    if (mediaHolder != null) {
      return mediaHolder.getContentId();
    }
    // Returns 0 when nothing is loaded.
    return 0;
  }

  PlaybackController getActivePlayer() {
    return activeType == -1 ? null : players[activeType];
  }

  /**
   * Returns the current active video type.
   * Note that during an ad break the ad type is returned; use getCurrentNonAdPlayer for the video player
   * @return active video player type, or -1 if none is active
   */
  public int getActiveVideoType() {
    return activeType;
  }

	/**
	 * Returns the current active player or the last active player if an ad is playing.
	 * Useful for accessing the last video player from an ad
	 * @return the current active video player
	 */
  public PlaybackController getCurrentNonAdPlayer() {
    int type = lastNonAdType == -1 ? activeType : lastNonAdType;
    return type != -1 ? players[type] : null;
  }

  /**
   * Select the player to be used in the current video view. The previously active player is released
   * @param type selected player type
   * @param create false to restore the surface of an existing player
   * @return the selected player, or null if no type is active
   */
  final PlaybackController selectPlayer(int type, boolean create) {
    PlaybackController player;
    // While casting, no local player is active, and type -1 releases the current one.
    if (casting) type = -1;
    if (type != activeType) {

      // Remove previous player if one was installed
      int previousType = activeType;
      activeType = type;
      if (players[TYPE_NATIVE] instanceof VideoPlayerController) {
        ((VideoPlayerController) players[TYPE_NATIVE]).adHelper.adPlaying = type == TYPE_AD;
      }
      overlayController.controlsHidden = activeType == TYPE_YOUTUBE || activeType == TYPE_EMBED;

      // Only the previously active player is released; the other entries in players are kept.
      // Leaving the ad player reports the ad state and clears adBreakPosition.
      if (previousType != -1) {
        PlaybackController previous = players[previousType];
        if (previous != null) {
          previous.release();
        }
        if (previousType == TYPE_AD) {
          if (eventListener != null) eventListener.onAdStateChanged(false);
          adBreakPosition = 0;
        }
      }
    }
    player = getActivePlayer();
    // Players are created lazily, one per type, and stored at players[type]. The array length of 4
    // matches the four TYPE_ values.
    if (player == null) {
      if (activeType != -1) {
        switch (activeType) {
          case TYPE_NATIVE:
            player = createPlayer(activity, this, unlimitedCellData);
	          if (urlControlsFullscreenOnly) {
		          ((VideoPlayerController) player).fullscreenOnly = true;
	          }
            if (autoFullscreenInLandscape && AppUtils.isLandscape(activity)) {
              ((VideoPlayerController) player).setFullscreenEnabled(false);
            }
            break;
          case TYPE_YOUTUBE:
            player = new YouTubeVideoPlayer(activity, this);
            break;
          case TYPE_EMBED:
            player = new WebVideoPlayer(activity, this);
            break;
          case TYPE_AD:
            player = new AdsVideoPlayer(activity, this);
            break;
          default:
            break;
        }
        players[activeType] = player;
      }
    }
    else if (!create && activeType != TYPE_AD) {
      player.setSurfaceHidden(false, restartPending);
      restartPending = false;
    }
    if (player != null) {
      // New and reused players alike get the current next-item flag.
      player.setHasNextItem(hasNextVideo);
    }
    return player;
  }

  public VideoPlayerController createPlayer(Activity activity, VideoView videoView, boolean unlimitedCellData) {
    // Stub - override in sub-class if required
    return new VideoPlayerController(activity, videoView, unlimitedCellData);
  }

  View getContentView() {
    return getChildAt(0);
  }
	
	//
	// Playback
	//

  /**
   * Receive playback errors
   * @param s error message or null for default
   */
  protected final void onPlayerError(PlaybackController player, String s, boolean fatalError) {
    if (player == getActivePlayer()) {
      DebugLog.logInfo(tagClass, player.getClass().getSimpleName() + " player error: " + s);
      // hasError only ever turns on here, so after one fatal error all later messages use the
      // fatal strings.
      hasError |= fatalError;

      // Live streams retry with backoff instead of showing a message.
      if (mediaHolder != null && mediaHolder.isLiveStream()) {
        getLivestreamRetryBackoff().scheduleNext();
      }
      else {
        if (s == null) {
          // Before any fatal error the load error is shown. After one, the message depends on
          // whether a next video exists.
          int stringId = !hasError ? R.string.video_load_error : hasNextVideo ? R.string.video_error_play_next : R.string.video_error_generic;
          Context context = BaseApplication.getAppContext();
          s = context.getString(stringId);
        }
        if (!errorShown) {
          onPlayerBuffering(player, false);
          showError(s);
        }
      }
    }
  }
	
	//
	// Actions
	//
	
	// General click listener
  @Override
	public void onClick(final View v) {
    // Taps are ignored during the countdown and while loading.
    if (!overlayController.isInAnyState(PlayerOverlay.OverlayState.COUNTDOWN, PlayerOverlay.OverlayState.LOADING)) {
      if (v.getId() == R.id.resume_media) {
        trackingInfo.resumePosition = 1;
        AnalyticsTracker.trackEvent("video", "resume");
        if (casting) {
          overlayController.setState(PlayerOverlay.OverlayState.READY);
          // resumePosition is in seconds, so 95 resumes at 95000 ms.
          loadCastMedia(resumePosition * 1000);
        }
        else {
          restartPlayback(true, true);
          PlaybackController activePlayer = getActivePlayer();
          if (activePlayer != null) {
            activePlayer.seekTo(resumePosition * 1000);
          }
        }
      }
      else if (v.getId() == R.id.start_from_beginning) {
        AnalyticsTracker.trackEvent("video", "start_from_beginning");
        if (casting) {
          overlayController.setState(PlayerOverlay.OverlayState.READY);
          loadCastMedia(0L);
        }
        else {
          restartPlayback(true, false);
        }
      }
      else if (casting) {
        if (!currentlyCasted) {
          loadCastMedia(0L);
        }
      }
      else if (errorShown) {
        setLoading(true);
        handleOverlayTap(fromUserAction);
      }
      else if (hasError) {
        if (hasNextVideo) {
          if (eventListener != null) {
            eventListener.onVideoEnded(getMediaTag());
          }
          finishPlayback();
        }
        else {
          handleOverlayTap(true);
        }
      }
      else if (replayPending) {
        replayPending = false;
        restartPlayback(true, fromUserAction);
        if (pendingCallback != null) {
          pendingCallback.send();
          pendingCallback = null;
        }
      }
      else {
        // Only start from the thumbnail or when the replay icon is shown
        if (!overlayController.endCardEmpty) {
          if (overlayController.isInAnyState(PlayerOverlay.OverlayState.END_CARD)) {
            return;
          }
          if (!(overlayController.thumbnailView != null && overlayController.thumbnailView.getVisibility() == View.VISIBLE)) {
            return;
          }
        }
        viewStarted = false;
        resumePlayer(true);
        bindAudioService();
      }
    }
  }

  private void handleOverlayTap(boolean forceReplay) {
    if (eventListener != null) {
      eventListener.onRetryRequested();
    }
    else {
      restartPlayback(true, forceReplay);
    }
  }

	/**
	 * Toggle the player between playing and paused, starting playback if it has not started yet
   * @param allowAd true if an ad should be shown before the resumed play
	 */
  public final void resumePlayer(boolean allowAd) {
    PlaybackController active = getActivePlayer();
    if (active != null) {
      if (active.isPlaying()) {
        // Players with their own controls are not paused from the overlay.
        if (!active.hasControls()) {
		      // Pause player
          active.pause();
          overlayController.setStateWithAction(PlayerOverlay.OverlayState.NONE, PlayerOverlay.PlayAction.PLAY);
        }
      }
      else {
        overlayController.setState(PlayerOverlay.OverlayState.NONE);
        boolean handled = false;

        // Before the first start, allowAd goes through restartPlayback with showAd true, which
        // skips the pre-roll once. Otherwise the player seeks to 0 and may get a pre-roll.
        if (!playbackStarted) {
          if (allowAd) {
            restartPlayback(true, true);
            handled = true;
          }
          else if (activeType != TYPE_YOUTUBE && activeType != TYPE_AD) {
            active.seekTo(0L);
            maybePlayPreRoll();
          }
        }

        // Ad players are never told to play from here.
        if (!handled && activeType != TYPE_AD) {
          try {
            active.play();
          }
          catch (IllegalStateException e) {
		        // Replace a YouTube player that can no longer play
            if (activeType == TYPE_YOUTUBE) {
              YouTubeVideoPlayer replacement = new YouTubeVideoPlayer(activity, this);
              players[activeType] = replacement;
            }
          }
        }
      }
    }
  }

  public final void pausePlayer() {
    PlaybackController active = getActivePlayer();
    if (active != null) {
      active.pause();
    }
  }

  public void setLoading(boolean show) {
    errorShown = false; // Can't be an error anymore since we're loading
    overlayController.setLoading(show);
  }

  private void showError(String errorText) {
    DebugLog.logInfo(tagClass, "Show error: " + errorText);
    errorShown = true;
    PlayerOverlay overlay = overlayController;
    PlayerOverlay.PlayAction action = PlayerOverlay.PlayAction.REPLAY;
    // In READY or COUNTDOWN the overlay is left as it is, but errorShown is still set.
    if (overlay.state != PlayerOverlay.OverlayState.READY && overlay.state != PlayerOverlay.OverlayState.COUNTDOWN) {
	    if (overlay.errorText != null) {
		    overlay.errorText.setText(errorText);
      }
      overlay.setStateWithAction(PlayerOverlay.OverlayState.ERROR, action);
    }
  }

  public final void showLoadError() {
    showError((AppUtils.isActivityAlive(activity) ? activity : BaseApplication.getAppContext()).getString(R.string.video_load_error));
  }

  protected final void onPlayerBuffering(PlaybackController player, boolean show) {
    // Events from inactive players, and events while an error is shown, are ignored.
    if (player == getActivePlayer() && !errorShown) {
      bufferingShown = false;
      if (show && !overlayController.isInAnyState(PlayerOverlay.OverlayState.LOADING)) {
        overlayController.setLoadingPercent(0);
      }
      setLoading(show);

      // The end of buffering is only noted once the player is actually playing again.
      if (eventListener != null && playbackStarted && show != bufferingNotified && activeType != TYPE_AD) {
        if (show) {
          bufferingNotified = true;
          getMediaTag();
        }
        else if (player.isPlaying()) {
          bufferingNotified = false;
          getMediaTag();
        }
      }
    }
  }

  protected final void hideLoadingOverlay() {
    if (overlayController.rootView != null) {
      overlayController.rootView.setVisibility(View.GONE);
    }
    overlayController.setState(PlayerOverlay.OverlayState.NONE);
  }

  /**
   * Called when media starts playing
   */
  protected final void onPlayerStarted(PlaybackController player, int contentId) {
    if (player == getActivePlayer()) {
      errorShown = false;
      playbackStarted = true;
      mediaAnalytics.reset();
      if (mediaHolder != null && mediaHolder.isLiveStream()) {
        // The backoff is rebuilt now that playbackStarted is true, so later live failures restart
        // playback instead of refetching details.
        livestreamBackoff = null;
        getLivestreamRetryBackoff();
      }
      bufferingNotified = false;
      hideLoadingOverlay();
      final int duration = getVideoDuration();

      if (activeType == TYPE_AD) {
        // A pre-roll has adBreakPosition 0 or less, and starting one resets the pre-roll counter.
        if (adBreakPosition <= 0) { // reset if pre-roll
          AdFrequencyManager.resetPrerollCount(getContext());
        }
        if (eventListener != null) {
          eventListener.onAdStateChanged(true);
        }
        AdsVideoPlayer adsPlayer = (AdsVideoPlayer)player;
        if (!adsPlayer.bumperActive) {
          final ComScoreTracker tracker = ComScoreTracker.getInstance();
          final PlaybackSource source = this.mediaHolder;
          final int adPosition = this.adBreakPosition;
          // comScore ad tracking starts only while the tracker is inactive. The streaming tag is
          // created for the first ad only.
          if (!tracker.started) {
            if (tracker.streamingTag == null) {
              tracker.trackedMediaId = source.getContentId();
              tracker.streamingTag = new StreamingTag();
            }
            tracker.partNumber = 0;
            tracker.started = true;
            AppUtils.runInBackground(new Runnable() {
              @Override
              public void run() {
                tracker.notifyAdPlay(source, duration, adPosition);
              }
            }, "comScore");
          }
        }
      } else {

        String category = mediaAnalytics.analyticsCategory;

        // Increment ad frequency counter for pre-roll tracking
        AdFrequencyManager.recordPrerollVideo(getContext());

        // User first started watching
        AnalyticsTracker.trackEvent(category, activeType == TYPE_YOUTUBE ? "youtube_start" : "start", mediaAnalytics.analyticsLabel);

        // Make some exceptions to sending videos view session
        if (++sessionViewCount <= 10 || sessionViewCount % 5 == 0) {
          AnalyticsTracker.trackEvent(category, "vv_session", String.valueOf(sessionViewCount));
        }

        // Send video length bucket if possible
        String bucket = VideoLengthBucket.bucketFor(duration);
        if (!TextUtils.isEmpty(bucket)) {
          AnalyticsTracker.trackEvent(category, "vv_length", bucket);
        }

        // Track user start

        SessionTracker.setUxActive(true);

        // Track start of video

        ComScoreTracker.getInstance().startContent(mediaHolder, duration);

        // Track which application view the event happens on
        String appType = activity.getString(R.string.view_tracking_app_type);

        if (TextUtils.isEmpty(appType)) {
          DebugLog.log(tagClass, "No string resource named view_tracking_app_type. This should be added for tracking the video views.");
        }
        else if (!viewStarted && contentId != 0) {
          viewStarted = true;
          StatsPixel.StatsPixelBuilder builder = statsBuilder.setPosition(player.getCurrentPosition() / 1000);
          builder.params.viewState = trackingInfo;
          builder.send();
          reportIntervalMs = (int) (mediaHolder.isLiveStream() ? 30000L : StatsPixel.retryDelay(duration));
          lastProgressMs = player.getCurrentPosition();
        }

        startProgressThread();

        if (eventListener != null) {
          VideoEventListener listener = eventListener;
          getMediaTag();
          listener.onVideoResumed();
        }
      }
    }
  }

  /**
   * Called with the size of the video being played if known. Call again to report resized video during playback
   * @param width width of the playing video
   * @param height height of the playing video
   */
  protected final void setVideoSize(int width, int height) {
    VideoViewPlayerFrame playerFrame = this.playerFrame;
    // Layout is only requested when the size changes.
    if (width != playerFrame.videoWidth || height != playerFrame.videoHeight) {
      playerFrame.videoWidth = width;
      playerFrame.videoHeight = height;
      playerFrame.requestLayout();
    }
  }

  /**
   * Called when the player continues playing
   */
  protected final void onPlayerResumed(PlaybackController player) {
    if (player == getActivePlayer()) {
      bufferingNotified = false;
      hideLoadingOverlay();
      if (activeType == TYPE_AD) {
        // An ad paused mid-break marks the interrupted surface for restart.
        restartPending = true;
      }
      else if (playbackStarted) {
        startProgressThread();
        if (eventListener != null) {
          getMediaTag();
        }
        ComScoreTracker.getInstance().startContent(mediaHolder, getVideoDuration());
      }
    }
  }

  protected final void onPlayerFullscreenChanged(PlaybackController player, boolean fullscreen) {
    if (player == getActivePlayer()) {
      applyFullscreen(fullscreen, true);
    }
  }

  @Override
  public void setFullscreen(boolean fullscreen) {
    applyFullscreen(fullscreen, false);
  }

  private void applyFullscreen(boolean fullscreen, boolean playerOnly) {
    if (isFullscreen() != fullscreen) {
      setMarginsVisible(fullscreen);
      super.setFullscreen(fullscreen);
      // A change reported by the player is not sent back to it. Of the players, only YouTube is
      // told directly.
      if (!playerOnly) {
        PlaybackController player = getActivePlayer();
        if (player instanceof YouTubeVideoPlayer) {
          player.setFullscreen(fullscreen);
        }
      }
    }
  }

  /**
   * Called when the player stops playing and shows the play action
   */
  protected final void onPlayerStopped(PlaybackController player) {
    if (player == getActivePlayer()) {
      bufferingNotified = true;
      stopProgressThread();

      if (!player.hasControls()) {
        overlayController.setStateWithAction(PlayerOverlay.OverlayState.NONE, PlayerOverlay.PlayAction.PLAY);
      }

      if (eventListener != null && playbackStarted && activeType != TYPE_AD) {
        getMediaTag();
      }

      ComScoreTracker.getInstance().stop(false);
    }
  }

  protected final void onPlayerCompleted(PlaybackController player) {
    if (player == getActivePlayer()) {
      playbackStarted = false;
      playWhenReady = false;
      overlayController.showRootView();

      ComScoreTracker.getInstance().stop(true);

	    // Nothing more to do when an ad has finished playing
      if (activeType != TYPE_AD) {
        // Cleared after completion, which keeps errorPending false in onFullscreenUpdated.
        controlsReady = false;
        PlayerOverlay.PlayAction action = overlayController.endCardEmpty ? PlayerOverlay.PlayAction.REPLAY : PlayerOverlay.PlayAction.NONE;
        overlayController.setStateWithAction(PlayerOverlay.OverlayState.READY, action);

        unbindAudioService();

        // Live streams skip the end event and are never marked completed.
        if (!mediaHolder.isLiveStream()) {
          AnalyticsTracker.trackEvent("video", "end");
          mediaAnalytics.markCompleted();
        }

        SessionTracker.setUxActive(false);
			
		    // Stop timer when stopped within media
		    stopProgressThread();
		
		    // Inform optional callback
        if (eventListener != null) {
          eventListener.onVideoEnded(getMediaTag());
        }
			
		    // Clear pending video progress callbacks
		    if (progressCallbacks.size() > 0) {
          // Pending progress callbacks are dropped under the same lock that
          // runDueProgressCallbacks uses.
          synchronized (progressCallbacks) {
            for (int i = 0, count = progressCallbacks.size(); i < count; i++) {
              progressCallbacks.valueAt(i);
            }
            progressCallbacks.clear();
          }
        }
			
		    onPlayerBuffering(player, false);

		    // Add end or replay elements to screen
        finishPlayback();
      }
    }
  }

  public final void toggleFullscreen() {
    // Leaving fullscreen is animated and reported when the animation ends. When landscape
    // auto-fullscreen holds the view in fullscreen, the exit is reported at once instead.
    if (isFullscreen() && (!AppUtils.isLandscape(activity) || !autoFullscreenInLandscape)) {
      fullscreenAfterAnimation = true;
      setPhoneFullscreenAnimated(true);
      setFullscreen(false);
      // Only the instance flag is reset here. The shared static flag stays true, so views created
      // later start out animated.
      super.setPhoneFullscreenAnimated(false);
    }
    else {
      setPhoneFullscreenAnimated(false);
      VideoEventListener listener = eventListener;
      getMediaTag();
      if (listener != null) {
        listener.onFullscreenExit();
      }
    }
  }

  @Override
  public void setPhoneFullscreenAnimated(boolean animated) {
    phoneFullscreenAnimated = animated;
    super.setPhoneFullscreenAnimated(animated);
  }

  @Override
  public void onAnimationEnd(Animation animation) {
    super.onAnimationEnd(animation);
    if (!isFullscreen() && fullscreenAfterAnimation) {
      fullscreenAfterAnimation = false;
      VideoEventListener listener = eventListener;
      getMediaTag();
      if (listener != null) {
        listener.onFullscreenExit();
      }
    }
  }

  @Override
  public void setAutoFullscreenInLandscape(boolean autoFullscreen) {
    super.setAutoFullscreenInLandscape(autoFullscreen);
    PlaybackController active = getActivePlayer();
    if (active instanceof VideoPlayerController) {
      ((VideoPlayerController) active).setFullscreenEnabled(!autoFullscreen || !AppUtils.isLandscape(activity));
    }
  }

  // Shows either the replay thumbnail or the end card.
  private void finishPlayback() {
    if (!hasError) {
      overlayController.showEndOrReplay();
    }
    setPhoneFullscreenAnimated(!AppUtils.isLandscape(activity) || !autoFullscreenInLandscape);
  }

  @Override
  public void onPause(Activity activity, Fragment fragment) {

    // The progress thread keeps looping but skips its work while paused.
    progressPaused = true;

    // When background audio is enabled and a ready native player is playing, playback moves to the
    // service. The position is passed on, a notification is shown, and the binding is dropped
    // without lowering the user count, so the service keeps running. rebindOnResume tells
    // onServiceConnected to take playback back.
    if (audioService != null) {
      PlaybackController player = getCurrentNonAdPlayer();
      if (player instanceof BaseVideoPlayer && player.isPlaying() && ((BaseVideoPlayer) player).isPlayerReady() && Preferences.isBackgroundAudioEnabled(activity) && mediaHolder != null && !mediaHolder.content.alternateMediaUsed) {
        audioService.resumeAt(player.getCurrentPosition());
        audioService.showNotification(getNotificationIntentClass());
        rebindOnResume = true; // Allow unbound state to indicate transfer to service

        AudioService.unbindSafely(activity, audioService, audioConnection);
        audioService = null;
      }
      else {
        unbindAudioService();
      }
    }
    else if (audioBindPending) {
      if (rebindOnResume) {
        // Playback stays with the service; only the connection in progress is dropped
        this.activity.unbindService(audioConnection);
        audioBindPending = false;
      }
      else {
        unbindAudioService();
      }
    }

    // Detect when top level transition begins
    if (topContent) {
      // pausedForTop is set before setTopContent(false), so that call does not unbind the audio
      // service a second time.
      pausedForTop = true;
      setTopContent(false);
    }

    super.onPause(activity, fragment);
  }

  @Override
	public void onResume(Activity activity, final Fragment fragment) {
    super.onResume(activity, fragment);

    // Progress stays paused while the window has no focus
    progressPaused = !windowFocused;

    // If still paused for top content then resume
    if (!progressPaused && pausedForTop) {
      pausedForTop = false;
      setTopContent(true);
    }

    // Reconnect to the audio service
    if (audioAllowed && windowFocused && audioService == null && topContent) {
      PlaybackController player = getCurrentNonAdPlayer();
      // A ready player only rebinds, so onServiceConnected can take playback back without starting
      // the service again. Otherwise the normal start path runs.
      if (player instanceof BaseVideoPlayer && ((BaseVideoPlayer) player).isPlayerReady()) {
        activity.bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        audioBindPending = true;
      }
      else {
        bindAudioService();
      }
    }

  }

  /**
   * Top level navigation and transitions should call this with true while the fragment is top and false otherwise.
   * This will handle playback affecting everything like pause and resume controlled by layout.
   * Note that this only needs to be called after the first top to bottom transition happens
   * @param topContent true if this fragment was just navigated to as top level content, false for any other
   *                   transitions like resume from background or other apps
   */
  @Override
  public void setTopContent(final boolean topContent) {
    if (topContent != this.topContent) {
      this.topContent = topContent;
      setCastListening(topContent);

      if (casting) {
        setCurrentlyCasted(mediaHolder != null && mediaHolder.getContentId() == CastManager.getInstance().getCastingContentId());
      }
      else {
        if (topContent) {
          if (activeType != -1) {
            bindAudioService();
          }
        }
        else if (!pausedForTop) {
          unbindAudioService();
        }

        if (mediaHolder != null) {
          final PlaybackController player = getActivePlayer();
          if (overlayController.isInAnyState(PlayerOverlay.OverlayState.COUNTDOWN)) {
            PlayerOverlay overlay = overlayController;
            boolean pause = !topContent;
            if (overlay.countdownView != null) {
              if (pause) {
                overlay.countdownView.pause();
              }
              else {
                overlay.countdownView.resume();
              }
            }
          }
          else if (topContent) {
            // Resume playback according to current state, like loading or paused
            if (!overlayController.isInAnyState(PlayerOverlay.OverlayState.READY, PlayerOverlay.OverlayState.END_CARD)) {
              // YouTube and embedded players, or no player at all, are rebuilt through
              // restartPlayback instead of being reloaded. rebindOnResume holds back auto-play
              // while the audio service still has playback.
              if (player != null && activeType != TYPE_YOUTUBE && activeType != TYPE_EMBED) {
                player.reload();
                if (playWhenReady && !rebindOnResume) {
                  player.play();
                }
              }
              else {
                restartPlayback(true, true);
              }
            }
          }
          else {
            // Pause when not currently visible
            if (player != null) {
              // Records whether to resume on return: a running ad, active playback or a shown
              // error all count.
              playWhenReady = activeType == TYPE_AD || player.isPlaying() || overlayController.isInAnyState(PlayerOverlay.OverlayState.ERROR);
              player.stop();
            }

            if (!overlayController.isInAnyState(PlayerOverlay.OverlayState.END_CARD, PlayerOverlay.OverlayState.READY)) {
              overlayController.setState(PlayerOverlay.OverlayState.NONE);
            }

            ComScoreTracker.getInstance().stop(false);
          }
          setVideoSurfaceHidden(!topContent);
        }
      }
    }
  }

  @Override
	public void onDetach() {
    topContent = false;

    // Unbind from audio service and stop controlling audio playback
    unbindAudioService();

    // Assure no orphaned surfaces are hanging around
    setFullscreen(false);
    setContentWindowed(false);

    // Pause the embedded player
    if (activeType == TYPE_EMBED) {
      pausePlayer();
    }

    setCastListening(false);
    PlaybackController player = getCurrentNonAdPlayer();
    if (player != null) {
      player.release();
    }

    // Clear all analytics listeners
    mediaAnalytics.clearListeners();

    ComScoreTracker.getInstance().stop(true);
  }

  @Override
	public void onConfigurationChanged(Activity activity, Fragment fragment, Configuration newConfig) {
    PlaybackController activePlayer = getActivePlayer();
    if (activePlayer != null) {
      activePlayer.onStarted();
    }

		// Make fullscreen play correctly when rotating orientation
    if (activity == null && (fragment == null || !fragment.isVisible())) {
      super.onConfigurationChanged(activity, fragment, newConfig);
	  }
    else if (autoFullscreenInLandscape) {
      setPhoneFullscreenAnimated(false);
      // Exit fullscreen when leaving landscape
      if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
        setFullscreen(false);
        if (activePlayer instanceof VideoPlayerController) {
          ((VideoPlayerController) activePlayer).setFullscreenEnabled(true);
        }
      }
      // Force fullscreen when in landscape
      else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        setFullscreen(true);
        if (activePlayer instanceof VideoPlayerController) {
          ((VideoPlayerController) activePlayer).setFullscreenEnabled(false);
        }
      }
    }
  }

  public void setSuspended(boolean suspended) {
    PlaybackController active = getActivePlayer();
    if (active != null) {
      if (suspended) {
        active.stop();
      }
      else {
        active.reload();
      }
    }
  }

  @Override
  public void onDestroy(Activity activity, Fragment fragment) {
    setContentWindowed(false);

    // Stop timer when stopped within media
    stopProgressThread();
    ComScoreTracker.getInstance().stop(false);

    PlaybackController active = getActivePlayer();
    if (active != null) active.release();
    if (playerFrame != null)
      playerFrame.removeAllViews();

    super.onDestroy(activity, fragment);
  }

  @Override
  public void onAttachedToWindow() {
    if (lifecycle != null) {
      if (!listeningToLifecycle) {
        lifecycle.addListener(this);
	      listeningToLifecycle = true;
      }
    }

    super.onAttachedToWindow();
  }

  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    if (lifecycle != null) {
      if (listeningToLifecycle) {
        lifecycle.removeListener(this);
        listeningToLifecycle = false;
      }
    }
  }

  /**
   * Automatically resumed according to window focus.
   */
  @Override
	public void onWindowFocusChanged (boolean hasWindowFocus) {
    // Regaining focus while progress is paused runs onResume again, which lifts the pause and
    // restores top content.
    if (hasWindowFocus != windowFocused) {
			DebugLog.logTrace(tagClass, "Window focus changed: " + hasWindowFocus);
      windowFocused = hasWindowFocus;
	    if (progressPaused && hasWindowFocus) {
        onResume(activity, null);
	    }
  	}
		
		super.onWindowFocusChanged(hasWindowFocus);
  }

  @Override
  public void onFullscreenUpdated(boolean fullscreen) {
    PlaybackController player = getActivePlayer();
    if (player != null) {
      player.setFullscreen(fullscreen);

      // Update play overlay visibility according to player state
      boolean playActionHidden = player.hasControls() || overlayController.isInAnyState(PlayerOverlay.OverlayState.LOADING) || (player.isPlaying() && (!hasError || !hasNextVideo));
      boolean errorPending = controlsReady && (overlayController.isInAnyState(PlayerOverlay.OverlayState.ERROR) || hasError);
      overlayController.setPlayAction(playActionHidden && !errorPending ? PlayerOverlay.PlayAction.NONE : PlayerOverlay.PlayAction.PLAY);
    }
	}

  /**
   * Hide or show the video while a dialog is shown and pause or resume the player accordingly
   */
  public final void setDialogState(final boolean hidden, final boolean useDelay) {
    if (hidden != dialogHidden) {
      dialogHidden = hidden;
      setDialogHidden(hidden);
      PlaybackController player = getActivePlayer();
      if (player != null) {
        if (dialogHidden) {
          // The player only resumes if it was playing when hidden with useDelay true, and the
          // dialog is then closed with useDelay false.
          resumeAfterDialog = player.isPlaying() && useDelay;
          player.pause();
        }
        else if (resumeAfterDialog && !useDelay) {
          player.play();
        }
      }
    }
  }

  /**
   * Start progress thread if not already started
   */
  private void startProgressThread() {
    if (getActivePlayer() != null) {
      synchronized (this) {
        if (progressThread == null) {
          progressThread = new Thread(progressRunnable);
          progressThread.start();
        }
      }
    }
  }

  /**
   * Stop progress thread if running
   */
  private void stopProgressThread() {
    synchronized (this) {
      if (progressThread != null) {
        progressThread.interrupt();
        progressThread = null;
      }
    }
  }

  // Polls the playback position to report progress, buffering, ad breaks and stats
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      // The type is read once, so a later player switch does not change how this thread treats
      // stalls.
      int type = activeType;
      final PlaybackController player = getCurrentNonAdPlayer();
      int lastPosition = 0;
      // The loop runs only while the player reports playing. An interrupt only cuts the sleep
      // short, so the thread ends when isPlaying turns false.
      while (player != null && player.isPlaying()) {
        if (!progressPaused) {
          try {
            int position = player.getCurrentPosition();
            int duration = player.getDuration();
            // Near-end check. With a duration of 60000 ms, any position from 59000 on counts as
            // the end, and completion is delivered on the UI thread. When the duration is 0 and
            // the position is above 0, the second clause fails, so the stream falls through to
            // normal progress handling. Position 0 with duration 0 enters this branch but does
            // nothing.
            if (position >= duration - 1000 && (duration > 0 || position <= 0)) {
              // Near the end, make sure completion is delivered
              if (playbackStarted && position > 0 && duration > 0 && player instanceof VideoPlayerController) {
                activity.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    ((VideoPlayerController) player).onCompletion(null);
                  }
                });
              }
            }
            else {
              int delta = position - lastPosition;
              synchronized (player) {
                if (position != lastPosition) {
                  postBufferingState(player, false);
                  // The first sample after the thread starts has lastPosition 0. It is only
                  // counted when under 500 ms; a thread started at 90000 ms would otherwise add
                  // 90000 played milliseconds at once.
                  if (lastPosition != 0 || position < 500) {
                    playedMs += delta;
                    runDueProgressCallbacks();
                  }
                  boolean live = mediaHolder != null && mediaHolder.isLiveStream();
                  // Samples are about 500 ms apart, so a forward jump over 1250 ms, or any
                  // backward move, is treated as a seek. Live streams never report seeks.
                  boolean seeked = !live && (delta < 0 || delta > 1250);
                  mediaAnalytics.onProgress(position, duration, delta, seeked, mediaHolder);
                  if (live) {
                    reportedMs += delta;
                    // Live streams report every 300000 ms of played time, which is five minutes,
                    // as "video progress-5", "video progress-10" and so on. The counter resets to
                    // 0, so any overshoot past 300000 is not carried over.
                    if (reportedMs > 300000) {
                      minutesReported++;
                      String action = "video progress-" + minutesReported * 5;
                      AnalyticsTracker.trackEvent(mediaAnalytics.analyticsCategory, action, mediaAnalytics.analyticsLabel);
                      reportedMs = 0;
                    }
                  }
                  boolean adPlaying = false;
                  if (player instanceof VideoPlayerController) {
                    adPlaying = ((VideoPlayerController) player).adHelper.adPlaying;
                  }
                  if (!adPlaying && nextAdBreakPos >= 0 && position >= nextAdBreakPos) {
                    // Each break is flagged once it fires, so seeking back over it does not
                    // request the same ad again. The index still advances either way.
                    if (!adBreaks.get(nextAdBreakPos)) {
                      adBreaks.put(nextAdBreakPos, true);
                      requestAdBreak(nextAdBreakPos, false, true);
                    }
                    adjustAdBreakIndex(position, false);
                  }
                  // Stats are sent once reportIntervalMs has passed since the last report, or when
                  // the position moved backwards. The backward case also moves lastProgressMs
                  // back.
                  if (!adPlaying && (position >= lastProgressMs + reportIntervalMs || position < lastProgressMs)) {
                    lastProgressMs = position;
                    statsBuilder.setPosition(position / 1000).send();
                  }
                }
                else if (type != TYPE_YOUTUBE && position > 0 && player.isPlaying()) {
                  // Position is not moving while playing, so the player is stalled
                  if (bufferStartMs <= 0L) {
                    bufferStartMs = SystemClock.elapsedRealtime();
                    lastBufferCheckMs = bufferStartMs;
                  }
                  else if (bufferStartMs > 0L) {
                    long now = SystemClock.elapsedRealtime();
                    if (now - lastBufferCheckMs > 5000L) {
                      lastBufferCheckMs = now;
                      player.onRestoreTimeout(position, now - bufferStartMs);
                    }
                  }
                  if (!overlayController.isInAnyState(PlayerOverlay.OverlayState.LOADING)) {
                    postBufferingState(player, true);
                  }
                }
                lastPosition = position;
              }
            }
          }
          catch (Exception e) {
            DebugLog.logWarn(tagClass, "Error updating progress");
          }
        }
        try {
          Thread.sleep(500L);
        }
        catch (InterruptedException e) {}
      }
      postBufferingState(player, false);
      synchronized (VideoView.this) {
        // The field is only cleared while it still points at this thread, so a newer thread
        // started in the meantime keeps running.
        if (progressThread == Thread.currentThread()) {
          stopProgressThread();
        }
      }
    }
  };

  private void postBufferingState(final PlaybackController player, final boolean show) {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        synchronized (player) {
          // Repeated requests for the same state are ignored. Hiding clears the stall timer and
          // the live retry count.
          if (show != bufferingShown) {
            onPlayerBuffering(player, show);
            bufferingShown = show;
            if (!show) {
              bufferStartMs = 0L;
              if (livestreamBackoff != null) {
                livestreamBackoff.attempt = 0;
              }
            }
          }
        }
      }
    });
  }

  private void runDueProgressCallbacks() {
    // Keys are played times in ms, in ascending order. Every callback whose time has been reached
    // is removed, in order.
    while (progressCallbacks.size() > 0 && playedMs >= progressCallbacks.keyAt(0)) {
      synchronized (progressCallbacks) {
        if (progressCallbacks.size() > 0) {
          progressCallbacks.valueAt(0);
          progressCallbacks.removeAt(0);
        }
      }
    }
  }

  public void setVideoSurfaceHidden(boolean hidden) {
    if (players != null && activeType >= 0) {
		  PlaybackController player = players[activeType];
		  if (player != null)
        player.setSurfaceGone(hidden);
    }
  }

  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      audioService = ((AudioService.AudioBinder)iBinder).getService();
      audioBindPending = false;
      // On return from background audio, the player goes to one of three states. With a saved
      // position it moves there paused. With the service still playing it moves to the service
      // position and plays. Otherwise it is marked completed. The service is then paused.
      if (rebindOnResume) {
        audioService.stopForegroundService();
        rebindOnResume = false;

        // Prepare player UI
        PlaybackController player = getActivePlayer();
        if (player != null) {
          long savedPosition = audioService.savedPosition;
          if (savedPosition > 0) {
            player.seekTo(savedPosition);
            player.pause();
          }
          else if (audioService.isPlaying()) {
            player.seekTo(audioService.getCurrentPosition());
            player.play();
          }
          else {
            onPlayerCompleted(player);
          }
        }

        if (audioService != null) {
          audioService.pause(true);
        }
      }
      else if (mediaHolder != null) {

        // Start audio service
        String url = mediaHolder.resolvedUrl;
        // The service only gets a new play request when its URL differs, ignoring case, so
        // rebinding does not restart the same stream.
        if (!TextUtils.isEmpty(url) && !url.equalsIgnoreCase(audioService.mediaUrl)) {
          String requestId = mediaHolder.isLiveStream() ? "video_play_live" : "video";

          audioService.play(url, false, null, mediaHolder.content.title, mediaHolder.content.id, requestId);
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      audioService = null;
    }
  };

  private void unbindAudioService() {
    if (audioService != null || audioBindPending) {
      rebindOnResume = false;
      if (audioService != null) {
        audioService.pause(true);
        AudioService.unbindSafely(activity, audioService, audioConnection);
      }
      else {
        activity.unbindService(audioConnection);
      }
      audioBindPending = false;
      if (audioServiceStarted) {
        if (AudioService.decrementUsers()) {
          activity.stopService(audioIntent);
        }
        audioServiceStarted = false;
      }
      audioService = null;
    }
  }

  private Class<? extends Activity> getNotificationIntentClass() {
	    return activity != null ? activity.getClass() : null;
  }

  @Override
  public void onSwappingWindows(boolean fullscreen) {
    super.onSwappingWindows(fullscreen);
    PlaybackController player = getActivePlayer();
    if (player != null) {
      player.setPendingResume();
    }
  }

  public void setVideoEventListener(VideoEventListener eventListener) {
		this.eventListener = eventListener;
	}

  public void setEndCard(View view) {
    overlayController.setEndCard(view);
  }

  @Override
  public void onCountdownFinished() {
    if (casting) {
      overlayController.setStateWithAction(PlayerOverlay.OverlayState.READY, null);
      loadCastMedia(0L);
    }
    else {
      PlaybackController player = getCurrentNonAdPlayer();
      if (player != null && player.hasControls()) {
        player.setControlsLocked(false);
      }
      restartPlayback(true, fromUserAction);
    }
  }

	
	Object getMediaTag() {
		return mediaHolder != null ? mediaHolder.content.extra : null;
	}

  @Override
  public final void onStateChanged() {
    updateDialogLayout(true);
  }

  /**
   * Allow async details retrieval with this callback
   */
  @Override
  public final void onReady() {
    if (topContent && AppUtils.isActivityAlive(activity)) {
      // This callback may arrive off the UI thread, so the work is posted to it.
      activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
          resumePosition = PlaybackTracker.getResumePosition(mediaHolder);
          // The resume offer is skipped for the content that is currently being cast.
          if (resumePosition > 0 && mediaHolder.getContentId() != CastManager.getInstance().getCastingContentId()) {
            setPlayerSuspended(true);
            overlayController.setState(PlayerOverlay.OverlayState.RESUME_MEDIA);
          }
          else {
            restartPlayback(playWhenReady, fromUserAction);
          }
        }
      });
    }
  }

  /**
   * Allow async details retrieval with this callback
   */
  @Override
  public final void onFailed() {
    // Nothing is scheduled once the activity is finishing.
    if (activity != null && !activity.isFinishing()) {
      if (mediaHolder != null && mediaHolder.isLiveStream()) {
        getLivestreamRetryBackoff().scheduleNext();
      }
      else {
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            showLoadError();
          }
        });
      }
    }
  }

  private void loadCastMedia(long startPosition) {
    if (mediaHolder != null) {
      if (mediaHolder.isLiveStream()) {
        // Live streams are passed Long.MAX_VALUE instead of the requested start position.
        startPosition = Long.MAX_VALUE;
      }
      CastManager manager = CastManager.getInstance();
      int contentId = mediaHolder.getContentId();
      PlaybackSource holder = mediaHolder;
      // The cast URL is worked out once and kept on the holder. For multi-resolution content, a
      // version with height 0 is taken at once; otherwise the tallest version is used. Other modes
      // use streamUrl.
      if (holder.castUrl == null) {
        if (holder.playbackMode == PlaybackSource.PlaybackMode.NATIVE_MULTI_RESOLUTION) {
          VideoVersion best = null;
          SparseArray<VideoVersion> resolutions = holder.content.versions;
          for (int i = 0; i < resolutions.size(); i++) {
            VideoVersion info = resolutions.valueAt(i);
            if (info != null) {
              if (info.height == 0) {
                holder.castUrl = info.uri;
                break;
              }
              else if (best == null || best.height < info.height) {
                best = info;
              }
            }
          }
          if (TextUtils.isEmpty(holder.castUrl) && best != null) {
            holder.castUrl = best.uri;
          }
        }
        else {
          holder.castUrl = holder.streamUrl;
        }
      }
      manager.loadMedia(contentId, holder.castUrl, startPosition, holder.content.title, holder.thumbnailUrl, holder.content.alternateMediaUsed);
      setCurrentlyCasted(true);
    }
  }

  private void setCastListening(boolean start) {
    // A start is ignored while youtubeUnsupported is true; a stop always runs.
    if (!start || !youtubeUnsupported) {
      CastManager manager = CastManager.getInstance();
      if (start) {
        manager.addSessionListener(this);
        manager.addMediaListener(this);
        manager.addPlaybackListener(this);
        onCastStateChanged(manager.isCasting());
      }
      else {
        manager.removeSessionListener(this);
        manager.removeMediaListener(this);
        manager.removePlaybackListener(this);
      }
    }
  }

  private void setCurrentlyCasted(boolean casted) {
    currentlyCasted = casted;
    // The play action is hidden while this media is on the cast device, and left alone during the
    // countdown.
    if (!overlayController.isInAnyState(PlayerOverlay.OverlayState.COUNTDOWN)) {
      overlayController.setPlayAction(casted ? PlayerOverlay.PlayAction.NONE : PlayerOverlay.PlayAction.PLAY);
    }
  }

  @Override
  public final void onCastStateChanged(boolean active) {
    if (casting != active) {
      casting = active;
      // When casting ends, media that was not being cast is reloaded without playing, and offers
      // to resume if a position is saved. The cast media restarts locally at the last cast
      // position.
      if (!active) {
        // Reload the media locally once casting ends
        if (!currentlyCasted) {
          restartPlayback(false, false);
          if (resumePosition > 0) {
            setPlayerSuspended(true);
            overlayController.setState(PlayerOverlay.OverlayState.RESUME_MEDIA);
          }
        }
        else {
          restartPlayback(true, true);
          PlaybackController player = getActivePlayer();
          if (player != null) {
            player.seekTo(castPositionMs);
          }
        }
      }
      else {
        // If playing when cast starts then load on cast device

        PlaybackController player = getActivePlayer();
        // Starting to cast hands a playing video over at its current position. The local player is
        // then suspended and released through selectPlayer(-1).
        if (player != null && player.isPlaying()) {
          loadCastMedia(player.getCurrentPosition());
        }
        else {
          setCurrentlyCasted(mediaHolder != null && mediaHolder.getContentId() == CastManager.getInstance().getCastingContentId());
        }
        setFullscreen(false);
        setSuspended(true);
        selectPlayer(-1, false);
        unbindAudioService();
        lastNonAdType = -1; // Prevent cached ad type logic from kicking in

        fromUserAction = false;
        if (!overlayController.isInAnyState(PlayerOverlay.OverlayState.COUNTDOWN, PlayerOverlay.OverlayState.RESUME_MEDIA)) {
          overlayController.setStateWithAction(PlayerOverlay.OverlayState.READY, null);
        }
      }
    }
  }

  @Override
  public final void onCastConnectionChanged(boolean b) {
  }

  @Override
  public final void onMediaUpdated(int contentId, String title, String device, String imageUrl, long duration) {
    setCurrentlyCasted(mediaHolder != null && mediaHolder.getContentId() == contentId);
  }

  @Override
  public final void onCastStopped() {
  }

  @Override
  public final void onPlayStateChanged(boolean playing) {
  }

  @Override
  public final void onPositionChanged(long ms) {
    if (currentlyCasted) {
      castPositionMs = ms;
    }
  }

  private RetryBackoff getLivestreamRetryBackoff() {
    if (livestreamBackoff == null) {
      // The retry action is fixed when the backoff is created. Before playback starts it refetches
      // details; after, it restarts playback. Both do nothing unless this is top content.
      if (!playbackStarted) {
        livestreamBackoff = new RetryBackoff(new Runnable() {
          @Override
          public void run() {
            if (topContent) {
              mediaHolder.fetchDetails(VideoView.this, true);
            }
          }
        });
      }
      else {
        livestreamBackoff = new RetryBackoff(new Runnable() {
          @Override
          public void run() {
            if (topContent) {
              restartPlayback(true, true);
            }
          }
        });
      }
    }
    return livestreamBackoff;
  }

  public void setCustomControlsEventListener(VideoControls.ControlsListener controlsEventListener) {
    PlaybackController player = getCurrentNonAdPlayer();
    if (player instanceof BaseVideoPlayer) {
      ((BaseVideoPlayer) player).setControlListener(controlsEventListener);
    }
  }

  public final void setPlayerSuspended(boolean lock) {
    PlaybackController player = getActivePlayer();
    if (player != null) {
      player.setControlsLocked(lock);
    }
  }

  public final void showReplayOverlay() {
    overlayController.setPlayAction(PlayerOverlay.PlayAction.REPLAY);
  }

  public final void onMultiWindowChanged() {
    // Runs only on API 24 and later, and only on the first call; later calls keep the saved
    // wasPlayingOnStop. A target state of 3 also counts as playing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && firstStop) {
      // Stop playback, remembering whether it was playing
      PlaybackController controller = getActivePlayer();
      if (controller != null) {
        wasPlayingOnStop = controller.isPlaying() || controller instanceof BaseVideoPlayer && ((BaseVideoPlayer) controller).targetState == 3;
        controller.stop();
      }
      else {
        wasPlayingOnStop = false;
      }
      firstStop = false;
    }
  }

  private enum VideoLengthBucket {
      HALF_MINUTE_UNDER("30_under", 30000), TWO_MINUTE_UNDER("120_under", 120000), FIVE_MINUTE_UNDER("300_under", 300000), FIVE_MINUTE_GREATER("300_over", Integer.MAX_VALUE);
      private final String label;
      private final int maxDurationMs;

      VideoLengthBucket(String label, int maxDurationMs) {
            this.label = label;
            this.maxDurationMs = maxDurationMs;
          }

      /**
       * Buckets are checked in declaration order, which must stay ascending, and each limit is
       * inclusive. 25000 and 30000 give "30_under", 30001 gives "120_under", and anything over
       * 300000 gives "300_over". A duration of 0 or less gives null, which the caller skips.
       */
      public static String bucketFor(int duration) {
            String label = null;
            if (duration > 0) {
                  for (VideoLengthBucket bucket : values()) {
                        if (duration <= bucket.maxDurationMs) {
                              label = bucket.label;
                              break;
                            }
                      }
                }
            return label;
          }
    }
}
