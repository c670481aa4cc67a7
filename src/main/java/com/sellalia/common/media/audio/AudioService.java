/*
 * Plays one audio URL at a time inside a bound Android service. URLs containing ".m3u8" go to an
 * ExoPlayer HLS pipeline when ExoPlayer is enabled, and all others go to a MediaPlayer; each
 * public control method checks isHlsStream to pick the player. Clients bind through AudioBinder,
 * call play() to load a URL, then drive it with resume(), pause() and seekTo(), and use
 * showNotification() and stopForegroundService() to enter and leave background playback. For
 * MediaPlayer streams, the flags prepared and seeking and the field lastPosition are shared
 * between player callbacks and a one-second polling thread, and onError rebuilds the player within
 * a retry budget. Progress and lifecycle events go to a PlaybackListener, and audio focus changes
 * pause or resume playback.
 */
package com.sellalia.common.media.audio;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.sellalia.common.BaseApplication;
import com.sellalia.common.R;
import com.sellalia.common.analytics.AnalyticsTracker;
import com.sellalia.common.util.AppUtils;
import com.sellalia.common.util.DebugLog;
import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecUtil;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.audio.AudioCapabilitiesReceiver;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.chunk.VideoFormatSelectorUtil;
import com.google.android.exoplayer.hls.HlsChunkSource;
import com.google.android.exoplayer.hls.HlsMasterPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylistParser;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;
import com.google.android.exoplayer.util.Util;

import java.io.IOException;

/**
 * Operates as a background service for playing audio resources. Supports background playback.
 */
public class AudioService extends Service implements MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnSeekCompleteListener, AudioManager.OnAudioFocusChangeListener, ExoPlayer.Listener,
		AudioCapabilitiesReceiver.Listener, HlsSampleSource.EventListener, ManifestFetcher.ManifestCallback {

	/**
	 * Points at the service that last started or resumed playback, and is cleared in onDestroy.
	 */
	public static AudioService instance;
	/**
	 * Changed only by incrementUsers and decrementUsers.
	 */
	private static int userCount = 0;

	/**
	 * Fixed when the class loads. When it is false, exoPlayer and handler stay null and
	 * isHlsStream is never true, so every URL goes through MediaPlayer.
	 */
	private static final boolean EXOPLAYER_ENABLED = !AppUtils.isAmazonDevice();

	private final IBinder binder = new AudioBinder();
	private WifiManager.WifiLock wifiLock;

	private MediaPlayer mediaPlayer;

	/**
	 * Created with one renderer slot and used only for HLS URLs.
	 */
	ExoPlayer exoPlayer;

	/** Last known playback position, updated by the progress thread and on seeks **/
	private long lastPosition;

	private boolean playbackStarted;

	private int trackIndex;

	PlaybackListener listener;
	private AudioManager audioManager;
	private boolean hasAudioFocus;

	public long savedPosition;
	public String mediaUrl;

	private String analyticsKey;
	private long sessionStart;

	/**
	 * prepared is true from onPrepared until reset or error. seeking is true while a MediaPlayer
	 * seek or re-prepare is pending, and it stops the progress thread from overwriting
	 * lastPosition.
	 */
	private volatile boolean prepared, seeking;
	/**
	 * Tells onPrepared whether to start playback as soon as preparation finishes.
	 */
	private boolean startOnPrepare;
	private volatile Thread progressThread;
    /**
     * Retry budget for onError: 20 rebuilds, refilled when more than two minutes pass after the
     * previous error.
     */
    private long lastErrorTime;
    private int retryCount;
    /**
     * Updated only from the current MediaPlayer's buffering callback.
     */
    int bufferPercent;
    private String userAgent;
    boolean isHlsStream;
    private Handler handler;
    private AudioCapabilitiesReceiver capabilitiesReceiver;
    private AudioCapabilities audioCapabilities;
    /**
     * True from an HLS play() until ExoPlayer first reports buffering or ready, so onMediaPrepared
     * fires once per HLS load.
     */
    private boolean hlsPending;

    private final Class<?> logTag = getClass();

    private String title;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service if it is killed.
		return START_STICKY;
	}

	@Override
	public void onCreate() {
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// The wifi lock is held for the service's whole life and released in onDestroy, so
		// streaming continues while the device sleeps.
		wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
		wifiLock.acquire();

		mediaPlayer = createMediaPlayer();
		if (EXOPLAYER_ENABLED) {
			// One renderer slot, matching the single audio renderer that onSingleManifest passes
			// to prepare.
			exoPlayer = ExoPlayer.Factory.newInstance(1);
			exoPlayer.addListener(this);
			// Bound to the thread running onCreate; manifest results and HLS events are delivered
			// on its looper.
			handler = new Handler();
			capabilitiesReceiver = new AudioCapabilitiesReceiver(getApplicationContext(), this);
			capabilitiesReceiver.register();
		}
		
		// -1 means no background session is being timed, and logPlayTime logs only when
		// sessionStart >= 0.
		sessionStart = -1;
	}

	/**
	 * Used in onCreate and on each error retry. The partial wake lock keeps the CPU running during
	 * playback, and every callback is routed back to this service.
	 */
	private MediaPlayer createMediaPlayer() {
		MediaPlayer mediaPlayer = new MediaPlayer();
		mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnSeekCompleteListener(this);
		mediaPlayer.setOnBufferingUpdateListener(this);
		return mediaPlayer;
	}

	/**
	 * Stops whatever was playing and loads mediaUrl. With playNow false the media is prepared but
	 * not started until resume(). HLS starts only after onSingleManifest builds the pipeline, and
	 * other URLs go through prepareAsync to onPrepared. A null or empty URL only stops the players
	 * and resets fields.
	 */
	public final void play(String mediaUrl, boolean playNow, PlaybackListener listener, String title,
			int trackIndex, String analyticsKey) {
		this.analyticsKey = analyticsKey;
		if (playNow) {
			// Only a play that starts at once makes this the instance; resume also sets it.
			instance = this;
		}

		this.mediaUrl = mediaUrl;
		// The poll loop runs only while it is the current progressThread, so nulling the field
		// makes any running loop exit at its next check.
		progressThread = null;
		this.listener = listener;
		this.trackIndex = trackIndex;
		this.title = title;
		this.playbackStarted = false;

		if (exoPlayer != null) {
			exoPlayer.stop();
		}
		// MediaPlayer.stop is only a legal call once the player has been prepared.
		if (prepared) {
			mediaPlayer.stop();
		}

		if (!TextUtils.isEmpty(mediaUrl)) {
			// A URL containing ".m3u8" anywhere, even in its query string, is treated as HLS.
			isHlsStream = EXOPLAYER_ENABLED && mediaUrl.contains(".m3u8");

			if (isHlsStream) {
				hlsPending = true;
				HlsPlaylistParser parser = new HlsPlaylistParser();
				userAgent = Util.getUserAgent(getApplicationContext(), "AcmeDemoVideoPlayer");
				DefaultUriDataSource manifestDataSource =
				        new DefaultUriDataSource(getApplicationContext(), userAgent);
				// singleLoad fetches and parses the playlist, then calls onSingleManifest or
				// onSingleManifestError on the handler's looper.
				new ManifestFetcher<>(this.mediaUrl, manifestDataSource,
				        parser).singleLoad(handler.getLooper(), this);
				// Setting this before prepare makes ExoPlayer start as soon as it reaches the
				// ready state.
				exoPlayer.setPlayWhenReady(playNow);
			} else {
				bufferPercent = 0;
				// seeking starts out true when playing now, so the progress thread ignores
				// positions until onPrepared or onSeekComplete clears it.
				startOnPrepare = seeking = playNow;
				retryCount = 20;
				lastErrorTime = 0;
				lastPosition = 0;
				prepared = false;
				// reset returns the player to the idle state, where setDataSource is allowed
				// whatever state it was in before.
				mediaPlayer.reset();
				try {
				    mediaPlayer.setDataSource(mediaUrl);
	                mediaPlayer.prepareAsync();
                } catch (Exception e) {
                    DebugLog.logException(logTag, "Error setting mediaPlayer data source", e);
                }
			}
		}
	}

    @Override
    public void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities) {
        this.audioCapabilities = audioCapabilities;
    }

    @Override
    public void onSingleManifest(Object manifest) {
            // Builds the HLS pipeline from the fetched playlist: data source, chunk source, sample
            // source, one audio renderer, then prepare.
            HlsPlaylist hlsPlaylist = (HlsPlaylist) manifest;

            // Stays null for a media playlist or when format selection throws, and is passed to
            // HlsChunkSource as it is.
            int[] variantIndices = null;
            if (hlsPlaylist instanceof HlsMasterPlaylist) {
                HlsMasterPlaylist masterPlaylist = (HlsMasterPlaylist) hlsPlaylist;
                try {
                    variantIndices = VideoFormatSelectorUtil.selectVideoFormatsForDefaultDisplay(
                            getApplicationContext(), masterPlaylist.variants, null, false);
                } catch (MediaCodecUtil.DecoderQueryException e) {
                    DebugLog.logException(logTag, "Error retrieving variantIndices: ", e);
                }
            }

            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            // Uses 256 * 1024 = 262,144-byte allocation segments. The buffer limit below is 256 *
            // 64 * 1024 = 16,777,216 bytes, which is 64 of those segments.
            DefaultLoadControl loadControl = new DefaultLoadControl(new DefaultAllocator(256 * 1024));
            DefaultUriDataSource dataSource =
                    new DefaultUriDataSource(getApplicationContext(), bandwidthMeter, userAgent);
            HlsChunkSource chunkSource = new HlsChunkSource(dataSource, mediaUrl, hlsPlaylist, bandwidthMeter,
                    variantIndices, HlsChunkSource.ADAPTIVE_MODE_SPLICE, audioCapabilities);
            HlsSampleSource sampleSource = new HlsSampleSource(chunkSource,
                    loadControl, 256 * 64 * 1024, true, handler, this, 0);

            MediaCodecAudioTrackRenderer audioRenderer =
                    new MediaCodecAudioTrackRenderer(sampleSource);
            // Index 0 is the only renderer in rendererArray.
            exoPlayer.setRendererEnabled(0, true);
            TrackRenderer[] rendererArray = {audioRenderer};
            exoPlayer.prepare(rendererArray);
    }

    @Override
    public void onSingleManifestError(IOException e) {
        DebugLog.logException(logTag, "Manifest Error: ", e);
        // Without a manifest the stream cannot play, so it ends as a failed MediaPlayer stream
        // does, through completion.
        onPlayerStateChanged(false, ExoPlayer.STATE_ENDED);
    }

	/**
	 * The seek comes first so that MediaPlayer resumes from the new position and lastPosition
	 * already holds it.
	 */
	public final void resumeAt(long position) {
		seekTo(position);
		resume();
	}

	public final void resume() {
		instance = this;

		if (isHlsStream) {
			exoPlayer.setPlayWhenReady(true);
		} else {
			startOnPrepare = true;
			mediaPlayer.start();

			// Polls once a second and records only positive positions read while prepared, playing
			// and not seeking, so a transient read of 0 never erases lastPosition.
			progressThread = new Thread(new Runnable() {
				@Override
				public void run() {
					while (Thread.currentThread() == progressThread) {
						// A local copy is taken because onError can replace mediaPlayer while this
						// loop runs.
						MediaPlayer player = mediaPlayer;
						if (prepared && player != null && player.isPlaying() && !seeking) {
							// Locks on the service, as seekTo does, so a stale read cannot
							// overwrite the target a seek has just stored.
							synchronized (AudioService.this) {
								// Check again while synchronised
								if (!seeking) {
									int playPos = player.getCurrentPosition();
									if (playPos > 0) {
										lastPosition = playPos;
									}
								}
							}
						}

						try {
							// An interrupt is ignored; only the progressThread field ends the
							// loop.
							Thread.sleep(1000);
						} catch (Exception e) {
						}
					}
				}
			});
			progressThread.start();
		}
		// The first resume after play() reports onPlaybackStarted through markStarted; later resumes
		// report onPlaybackResumed.
		if (playbackStarted) {
			if (listener != null) {
				listener.onPlaybackResumed();
			}
		} else {
			markStarted();
		}
	}

	/**
	 * playbackStarted is reset only by play(), so onPlaybackStarted fires at most once per play()
	 * call.
	 */
	private void markStarted() {
		if (!playbackStarted) {
			playbackStarted = true;
			if (listener != null) {
				listener.onPlaybackStarted();
			}
		}
	}

	/**
	 * Moves the service to the foreground with an ongoing notification, starts timing a background
	 * session and requests audio focus. Tapping the notification brings activityClass to the top,
	 * if one is given.
	 */
	public final void showNotification(Class<?> activityClass) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setContentTitle(title)
				.setContentText(getString(R.string.background_audio_notification_description))
				.setSmallIcon(R.drawable.ic_notification)
				.setAutoCancel(true);

		if (activityClass != null) {
			Intent intent = new Intent(this, activityClass);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

			PendingIntent pendInt = PendingIntent.getActivity(this, 0, intent, 0);
			builder.setContentIntent(pendInt);
		}

		Notification note = builder.build();
		// FLAG_NO_CLEAR stops the user from clearing the notification.
		note.flags |= Notification.FLAG_NO_CLEAR;
		startForeground(1337, note);

		// Marks the start of the session in media milliseconds. For example, a session from 30,000
		// to 90,000 makes logPlayTime report 60,000 ms.
		sessionStart = getCurrentPosition();

		audioManager = (AudioManager) BaseApplication.getAppContext().getSystemService(
				Context.AUDIO_SERVICE);

		int requestResult = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN);
		// onAudioFocusChange ignores every change unless this grant succeeded.
		hasAudioFocus = requestResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;

		savedPosition = 0;
	}

	/**
	 * Leaves the foreground state, logs the background listening time and abandons audio focus.
	 */
	public final void stopForegroundService() {
		stopForeground(true);

		long position = getCurrentPosition();
		logPlayTime(position);

		if (audioManager != null) {
			audioManager.abandonAudioFocus(this);
		}
	}

	/**
	 * Logs a session at most once, because it resets sessionStart to -1, so a second stop does not
	 * count the same session twice.
	 */
	private void logPlayTime(long position) {
		if (sessionStart >= 0) {
			long duration = position - sessionStart;
			AnalyticsTracker.trackEvent(analyticsKey, "background_audio",
					AppUtils.formatDuration(duration));
			sessionStart = -1;
		}
	}

	/**
	 * A true logPosition also ends foreground mode and logs the session; focus loss passes false
	 * and keeps the notification.
	 */
	public final void pause(boolean logPosition) {
		if (logPosition) {
			stopForegroundService();
		}

		if (isHlsStream) {
			exoPlayer.setPlayWhenReady(false);
		} else {
			// Ending the progress thread freezes lastPosition at the last value it polled.
			progressThread = null;
			// Clearing startOnPrepare stops a still-pending prepare from starting playback after
			// the pause.
			seeking = startOnPrepare = false;
			if (prepared) {
				mediaPlayer.pause();
			}
		}
		if (listener != null) {
			listener.onPlaybackPaused();
		}
	}

	/**
	 * For MediaPlayer, seeking stays true until onSeekComplete. Setting lastPosition first lets
	 * getCurrentPosition report the target during the seek, and lets onPrepared apply it if the
	 * player is not yet prepared.
	 */
	public final void seekTo(long position) {
		if (isHlsStream) {
			exoPlayer.seekTo(position);
		} else {
			synchronized (this) {
				seeking = true;
				lastPosition = position;
			}
			mediaPlayer.seekTo((int) position);
		}
	}

	public final long getDuration() {
		if (isHlsStream) {
			return exoPlayer.getDuration();
		}
		// Reports 0 until the MediaPlayer has been prepared.
		return prepared ? mediaPlayer.getDuration() : 0;
	}

	public final boolean isPlaying() {
		// For HLS this reflects the play-when-ready request, so buffering also counts as playing.
		return isHlsStream ? exoPlayer.getPlayWhenReady() : (mediaPlayer != null && prepared && mediaPlayer
				.isPlaying());
	}

	public static void incrementUsers() {
		userCount++;
	}

	/**
	 * Returns true once the count falls to zero or below; the caller decides what to do with that.
	 */
	public static boolean decrementUsers() {
		return --userCount <= 0;
	}

	@Override
	public void onDestroy() {
		instance = null;

		progressThread = null;

		if (capabilitiesReceiver != null) {
		    capabilitiesReceiver.unregister();
		}
		if (exoPlayer != null) {
			exoPlayer.stop();
			exoPlayer.release();
		}

		// The isPlaying check gates stop; release below runs either way.
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
		prepared = false;
		mediaPlayer.release();

		if (wifiLock != null && wifiLock.isHeld()) {
			wifiLock.release();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * For HLS this returns 0 unless the player is ready. For MediaPlayer it returns the larger of
	 * the player's position and lastPosition: a rebuilt player reporting 0 with lastPosition
	 * 45,000 yields 45,000.
	 */
	public final long getCurrentPosition() {
		long currentPos = 0;
		if (isHlsStream) {
			if (exoPlayer.getPlaybackState() == ExoPlayer.STATE_READY) {
				currentPos = (int) exoPlayer.getCurrentPosition();
			}
		} else {
			try {
				currentPos = mediaPlayer.getCurrentPosition();
			} catch (IllegalStateException e) {
				DebugLog.logWarn(logTag,
						"Attempted to retrieve media player position during illegal state: ");
			}
			if (lastPosition > currentPos) {
				currentPos = lastPosition;
			}
		}
		return currentPos;
	}

	/**
	 * Returned by onBind so bound clients can call the service's methods directly.
	 */
	public final class AudioBinder extends Binder {
		public AudioService getService() {
			return AudioService.this;
		}
	}

	@Override
	public void onCompletion(MediaPlayer arg0) {
		// The full duration is used as the session's end position.
		logPlayTime(getDuration());

		// Zeroing lastPosition keeps getCurrentPosition from reporting the finished position, so a
		// new start begins at 0.
		savedPosition = lastPosition = 0;
		if (listener != null) {
			listener.onPlaybackCompleted();
		}
		if (audioManager != null) {
			audioManager.abandonAudioFocus(this);
		}
		stopSelf();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		DebugLog.log(logTag, "Media Player error: (" + what + ", " + extra + ")");

		seeking = true;
		prepared = false;

		long time = SystemClock.uptimeMillis();
		// For example, two errors three minutes apart each find a full budget of 20; the 21st
		// error with no two-minute gap returns false.
		if (time - lastErrorTime > DateUtils.MINUTE_IN_MILLIS * 2) {
			retryCount = 20;
		}
		lastErrorTime = time;
		if (retryCount > 0) {
			retryCount--;
			// The old player is stopped and released on a background thread, through a final
			// local, because the field is replaced on the next line.
			final MediaPlayer oldPlayer = mediaPlayer;
			AppUtils.runInBackground(new Runnable() {
				@Override
                public void run() {
					oldPlayer.stop();
					oldPlayer.release();
				}
            }, "AudioReleaseThread");

			mediaPlayer = createMediaPlayer();
			if (!TextUtils.isEmpty(mediaUrl)) {
				try {
				    mediaPlayer.setDataSource(mediaUrl);
				    mediaPlayer.prepareAsync();
				} catch (Exception e) {
				    DebugLog.logException(logTag, "Error setting mediaPlayer data source", e);
                }
			}
			return true;
		}
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer arg0) {
		prepared = true;
		if (listener != null) {
			listener.onMediaPrepared();
		}
		// A nonzero lastPosition, from seekTo or from before an error, is restored, and seeking
		// stays true until onSeekComplete.
		if (lastPosition != 0) {
			mediaPlayer.seekTo((int) lastPosition);
		} else {
			seeking = false;
		}
		if (startOnPrepare) {
			mediaPlayer.start();
			markStarted();
		}
	}

	@Override
	public void onSeekComplete(MediaPlayer arg0) {
		seeking = false;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer player, int bufferPercent) {
		// Updates from players already replaced by onError are ignored.
		if (mediaPlayer == player) {
			this.bufferPercent = bufferPercent;
		}
	}

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int state) {
        // onSingleManifestError also calls this, with STATE_ENDED.
        if (hlsPending && (state == ExoPlayer.STATE_READY || state == ExoPlayer.STATE_BUFFERING)) {
            hlsPending = false;
            if (listener != null) {
                listener.onMediaPrepared();
            }
        }

        if (state == ExoPlayer.STATE_READY) {
            if (exoPlayer.getPlayWhenReady()) {
                markStarted();
            }
        } else if (state == ExoPlayer.STATE_ENDED) {
            savedPosition = 0;
            if (audioManager != null) {
                audioManager.abandonAudioFocus(this);
            }
            // If there is a listener it handles completion; otherwise the service stops itself.
            if (listener != null) {
                listener.onPlaybackCompleted();
            } else {
                stopSelf();
            }
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        // ExoPlayer errors are only logged; no retry is made.
        DebugLog.log(logTag, "ExoPlayer playback error: " + e);
    }

    @Override
    public void onPlayWhenReadyCommitted() {

    }

    @Override
    public void onLoadStarted(int sourceId, long length, int type,
            int trigger, Format format, int mediaStartTimeMs, int mediaEndTimeMs) {
    }

    @Override
    public void onLoadCompleted(int sourceId, long bytesLoaded, int type,
            int trigger, Format format, int mediaStartTimeMs, int mediaEndTimeMs,
            long elapsedRealtimeMs, long loadDurationMs) {
    }

    @Override
    public void onLoadCanceled(int sourceId, long bytesLoaded) {
    }

    @Override
    public void onUpstreamDiscarded(int sourceId, int mediaStartTimeMs, int mediaEndTimeMs) {
    }

    @Override
    public void onDownstreamFormatChanged(int sourceId, Format format, int trigger,
            int mediaTimeMs) {
    }

    @Override
    public void onLoadError(int sourceId, IOException e) {
        // Logged only; playback state is left to ExoPlayer.
        DebugLog.logException(logTag, "Error loading HLS meta data: ", e);
    }

	/**
	 * Focus changes are ignored unless showNotification was granted focus.
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {
		if (!hasAudioFocus) {
			return;
		}
		DebugLog.logDebug(logTag, "Audio focus state changed: " + focusChange);

		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
			case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
				// On gain, playback resumes from the current position if it is not already
				// playing.
				savedPosition = 0;
				if (!isPlaying()) {
					// Check that getting position will be successful
					try {
						resumeAt((int) getCurrentPosition());
					} catch (IllegalStateException e) {
						DebugLog.log(getClass(), "IllegalStateException in get current position: " + e.getMessage());
					}
				}
				break;

			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			case AudioManager.AUDIOFOCUS_LOSS:
				if (isPlaying()) {
					// Keeps where playback stopped so a client can restore it.
					savedPosition = getCurrentPosition();
					pause(false);
				}

				// Permanent loss ends foreground mode and logs the session; transient loss keeps
				// the notification so a later gain can resume.
				if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
					stopForegroundService();
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Unbinds only when the activity is alive and a service is bound, and logs rather than throws
	 * an IllegalStateException.
	 */
	public static void unbindSafely(Activity activity, Service audioService,
			ServiceConnection connection) {
		try {
			if (AppUtils.isActivityAlive(activity) && audioService != null) {
				activity.unbindService(connection);
			}
		} catch (IllegalStateException e) {
			DebugLog.log(AudioService.class, "IllegalStateException in unbindService: " + e.getMessage());
		}
	}
}
