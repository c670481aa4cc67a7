/*
 * Embeds an audio player in a layout: it starts and binds a shared AudioService, drives play,
 * pause, rewind and seek controls, and reports progress to analytics and ComScore. Control usually
 * runs from onReady to startPlayback and startPlayer, then through the service binding to
 * service.play, and onPlaybackStarted starts tracking. While tracking, a Handler tick refreshes
 * the seek bar once a second and a background thread feeds the PlaybackTracker every 500 ms. Both
 * read the shared service field, which detachPlayer clears. Host lifecycle callbacks pause,
 * background or rebind the service, and cast callbacks hand playback to and from a cast device.
 */
package com.sellalia.common.media.audio;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sellalia.common.BaseApplication;
import com.sellalia.common.R;
import com.sellalia.common.activities.lifecycle.ActivityLifecycleListener;
import com.sellalia.common.activities.lifecycle.LifecycleFragment;
import com.sellalia.common.activities.lifecycle.LifecycleHost;
import com.sellalia.common.analytics.AnalyticsTracker;
import com.sellalia.common.analytics.StatsPixel;
import com.sellalia.common.comscore.ComScoreTracker;
import com.sellalia.common.media.PlaybackSource;
import com.sellalia.common.media.PlaybackTracker;
import com.sellalia.common.media.PlayerOverlay;
import com.sellalia.common.media.PlayerOverlay.OverlayState;
import com.sellalia.common.media.PlayerOverlay.PlayAction;
import com.sellalia.common.media.cast.CastManager;
import com.sellalia.common.media.video.VideoView;
import com.sellalia.common.util.AppUtils;
import com.sellalia.common.util.Preferences;

public class AudioView extends FrameLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
        ActivityLifecycleListener, LifecycleFragment.FragmentCallback, PlaybackSource.DetailCallback,
        PlaybackListener, CastManager.SessionListener, CastManager.MediaListener,
        CastManager.PlaybackListener {

    /**
     * Host activity, used to start, bind and stop the service and to post work to the UI thread;
     * calls that use it are skipped once AppUtils reports it is no longer alive.
     */
    private Activity activity;
    private PlaybackSource source;
    private VideoView.VideoEventListener videoEventListener;
    /**
     * While the content is being viewed, true.
     */
    private boolean topContentShown;
    /**
     * Set between onPause and onResume; onDetach does its full teardown only when this is false.
     */
    private boolean paused;
    private boolean backgroundPlayback;
    /**
     * Bound service instance, non-null only between onServiceConnected and detachPlayer,
     * onServiceDisconnected or the background path of onPause; the progress thread reads it from
     * another thread.
     */
    private AudioService service;
    private Intent serviceIntent;
    /**
     * True while this view holds one count in AudioService's user counter; it keeps incrementUsers
     * and decrementUsers paired, so the service is stopped only when decrementUsers reports the
     * last user.
     */
    private boolean serviceStarted;
    /**
     * Set when onPause leaves the service playing behind a notification, so the next connection
     * reattaches to that playback instead of starting the URL again.
     */
    private boolean resumeFromNotification;
    /**
     * Position in milliseconds to seek to once the service connects; cleared after use so it is
     * applied once.
     */
    private long resumeMs;

    private PlayerOverlay overlay;
    private View audioRoot;
    private View playView;
    private View pauseView;
    private SeekBar seekBar;
    private TextView positionText;
    private TextView durationText;
    /**
     * Full-scale value of the seek bar; progress is seekMax * position / duration.
     */
    private long seekMax;
    /**
     * Play state shown by the controls, and the state startPlayback asks the service to play in.
     */
    private boolean playing;
    /**
     * Keeps tracker.reset from running again when playback restarts after a pause or reconnect;
     * only the replay click clears it.
     */
    private boolean trackingStarted;
    /**
     * Last duration written to durationText, so the text is rewritten only when the duration
     * changes.
     */
    private long shownDuration;
    /**
     * True while the seek bar is being dragged; it stops the position ticks and keeps ComScore
     * running through the seek's own pause.
     */
    private boolean userSeeking;
    /**
     * Remembers that the drag paused playback, so only that pause is undone when the drag ends.
     */
    private boolean pausedForSeek;
    private String thumbnailUrl;

    private Handler handler;
    /**
     * Guard read by positionUpdater; cleared under the positionUpdater lock so a tick already
     * posted does nothing after a stop.
     */
    private boolean progressScheduled;
    /**
     * Once true, ticks reschedule only while the service is playing; while false, a
     * not-yet-playing service is polled again.
     */
    private boolean progressRunning;
    /**
     * The current progress thread; a thread keeps reporting only while it is still the one stored
     * here, so replacing or clearing the field ends it.
     */
    private volatile Thread progressThread;

    private PlaybackTracker tracker;
    private PlaybackTracker.ProgressListener progressInterval;

    private StatsPixel.ViewState viewState;
    /**
     * Saved resume point in seconds from PlaybackTracker; a value above zero offers the resume
     * overlay.
     */
    private int resumeSecs;
    private boolean casting;
    /**
     * True when the cast device is playing this view's content.
     */
    private boolean currentlyCasted;
    /**
     * Last cast playback position, used as the local start point when casting ends.
     */
    private long castPosition;

    public AudioView(Context context) {
        super(context);
    }

    public AudioView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AudioView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Keeps the screen on only when background audio is disabled; when it is enabled the
     * keep-screen-on flag is left as it is.
     */
    private void setScreenOnNoBackgroundAudio(boolean on) {
        if (!Preferences.isBackgroundAudioEnabled(getContext()))
            setKeepScreenOn(on);
    }

    public void setEndCard(View endCard) {
        overlay.setEndCard(endCard);
    }

    /**
     * Delays to the next whole second of playback: an offset of 2350 ms posts after 650 ms, and
     * the 750 passed while waiting posts after 250 ms.
     */
    private void scheduleTick(long offset){
        progressScheduled = true;
        handler.postDelayed(positionUpdater, 1000 - (offset % 1000));
    }

    /** Updates playback position and buffer every second. */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // this is the Runnable itself, the same object stopProgressUpdates locks, so a stop
            // cannot interleave with this check.
            synchronized (this) {
                if (service == null || userSeeking || !progressScheduled)
                    return;
            }
            // Clears any other pending copy so only one tick chain stays queued.
            handler.removeCallbacks(positionUpdater);
            if (service.isPlaying()) {
                progressRunning = true;
                long offset = updateProgress();
                scheduleTick(offset);
            } else if (!progressRunning) {
                // reschedule
                scheduleTick(750L);
            }
        }
    };

    public void setThumbnailUrl(String url) {
        thumbnailUrl = url;
        overlay.setThumbnail(url);
    }

    /**
     * Reads position and duration from the service, or 0 and the last shown duration without one.
     * A 30000 ms position of 120000 ms with seekMax 1000 gives progress 250. Returns the position
     * so the next tick lines up with the second boundary.
     */
    private long updateProgress() {
        long time = 0;
        if (!userSeeking) {
            time = service != null ? service.getCurrentPosition() : 0;
            long duration = service != null ? service.getDuration() : shownDuration;
            if (seekBar != null){
                if (duration > 0)
                    seekBar.setProgress((int)(seekMax * time / duration));
                int pct = 0;
                if (service != null) {
                    pct = service.isHlsStream ? service.exoPlayer.getBufferedPercentage()
                            : service.bufferPercent;
                }
                // With seekMax 1000, the 100 / seekMax division gives 10, so a 40 percent buffer
                // shows as 400.
                seekBar.setSecondaryProgress(pct * ((int) seekMax / 100));
            }
            if (shownDuration == 0 || shownDuration != duration){
                shownDuration = duration;
                if (durationText != null)
                    durationText.setText(AppUtils.formatDuration(duration));
            }
            if (positionText != null)
                positionText.setText(AppUtils.formatDuration(time));
        }
        return time;
    }

    /**
     * Posts the first UI tick aligned to the current position and starts a fresh tracker thread,
     * then starts ComScore content with the duration cast to int.
     */
    private void startTracking(){
        if (service != null) {
            scheduleTick(service.getCurrentPosition());
            synchronized (progressRunnable) {
                // The new thread is stored and started before the old one is interrupted; the old
                // loop then sees it is no longer progressThread and exits.
                Thread newThread = new Thread(progressRunnable, "audioPositionUpdate");
                Thread oldThread = progressThread;
                progressThread = newThread;
                progressThread.start();
                if (oldThread != null)
                    oldThread.interrupt();
            }
            ComScoreTracker.getInstance().startContent(source, (int)service.getDuration());
        }
    }

    /**
     * Stops both update paths; resetComScore also ends the ComScore session, with atEnd passed on
     * to mark whether playback reached its end.
     */
    private void stopProgressUpdates(boolean resetComScore, boolean atEnd){
        synchronized (positionUpdater) {
            progressScheduled = false;
            handler.removeCallbacks(positionUpdater);
        }
        if (progressThread != null) {
            synchronized (progressRunnable) {
                // Checked again under the lock because startTracking may replace the thread
                // between the outer check and the lock.
                if (progressThread != null) {
                    progressThread.interrupt();
                    progressThread = null;
                }
            }
        }
        if (resetComScore)
            ComScoreTracker.getInstance().stop(atEnd);
    }

    /** Thread to update playback */
    private final Runnable progressRunnable = new Runnable() {
        // Kept across runs because the same Runnable instance is reused by every thread; set from
        // the service only while it is zero or less.
        private long lastUpdateTime;

        @Override
        public void run() {
            // capture service reference, so it doesn't get reset from another thread
            AudioService svc = AudioView.this.service;
            if (svc != null) {
                if (lastUpdateTime <= 0)
                    lastUpdateTime = svc.getCurrentPosition();
                long duration = svc.getDuration();
                // Stop once the service is gone, no longer playing, or another
                // thread has taken over the updates.
                while (Thread.currentThread() == progressThread &&
                        svc != null && svc.isPlaying()) {
                    long time = svc.getCurrentPosition();
                    long delta = time - lastUpdateTime;
                    // Sleeps are 500 ms, so a jump backwards or of more than 1250 ms is reported
                    // to the tracker as a seek rather than normal progress.
                    boolean seek = (delta < 0 || delta > 1250);
                    tracker.onProgress(time, duration, delta, seek, source);
                    lastUpdateTime = time;
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ignored) {
                    }
                    svc = AudioView.this.service;
                }
            }
        }
    };

    /**
     * Receives the bound service and either reattaches to playback left running behind the
     * notification or starts or resumes this view's URL.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Bound to AudioService; take the service instance from the binder
            AudioService.AudioBinder playerBinder = (AudioService.AudioBinder) binder;
            service = playerBinder.getService();
            if (resumeFromNotification) {
                // Reattaches this view as the service's listener and takes the service out of the
                // foreground, since the view is showing again.
                service.listener = AudioView.this;
                service.stopForegroundService();
                resumeFromNotification = false;
                long resumePos = service.savedPosition;
                if (resumePos > 0) {
                    service.seekTo(resumePos);
                    updateControls();
                } else {
                    if (service.isPlaying())
                        startTracking();
                }
            } else if (source != null && !TextUtils.isEmpty(source.resolvedUrl)) {
                // Lets positionUpdater keep polling until the service reports that playback has
                // started.
                if (playing)
                    progressRunning = false;
                String url = source.resolvedUrl;
                boolean restartTracking = false;
                // A different URL starts new playback, and tracking is left to onPlaybackStarted;
                // the same URL is resumed only when the view wants to play.
                if (!url.equalsIgnoreCase(service.mediaUrl)) {
                    String title = source.content.title;
                    service.play(url, playing, AudioView.this, title,
                            source.getContentId(), "Audio");
                } else {
                    if (playing) {
                        // the same audio file is being played
                        restartTracking = true;
                        overlay.setLoading(false);
                        service.resume();
                        updateControls();
                    }
                }
                // Applied after play or resume so the restart or resume lands at the remembered
                // point.
                if (resumeMs > 0) {
                    service.seekTo(resumeMs);
                    resumeMs = 0;
                }
                if (restartTracking) {
                    startTracking();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }

    };

    /**
     * Pausing also stops progress updates and ComScore; resuming restarts them. Without a service
     * it does nothing.
     */
    private void togglePlayback(){
        if (service != null) {
            if (service.isPlaying()) {
                service.pause(true);
                stopProgressUpdates(true, false);
            } else {
                service.resume();
                startTracking();
            }
        }
    }

    private void updateControls(){
        // Reads the service rather than the field, so the controls match what the service is
        // actually doing.
        boolean playing = service != null && service.isPlaying();
        setPlayingState(playing);
    }

    private void setPlayingState(boolean playing) {
        if (playing) {
            playView.setVisibility(View.GONE);
            pauseView.setVisibility(View.VISIBLE);
        } else {
            playView.setVisibility(View.VISIBLE);
            pauseView.setVisibility(View.GONE);
        }
        this.playing = playing;
    }

    /**
     * Pauses and releases the service, keeping the position in resumeMs when asked. The service is
     * stopped only when this view started it and decrementUsers reports the last user. The field
     * is cleared before updates stop, so the progress thread sees no service and ends.
     */
    private void detachPlayer(boolean rememberPosition) {
        if (service != null) {
            resumeMs = rememberPosition ? service.getCurrentPosition() : 0;
            service.pause(true);
            if (AppUtils.isActivityAlive(activity)) {
                AudioService.unbindSafely(activity, service, serviceConnection);
                if (serviceStarted) {
                    if (AudioService.decrementUsers()) {
                        activity.stopService(serviceIntent);
                    }
                    serviceStarted = false;
                }
            }
            service = null;
            stopProgressUpdates(true, false);
        }
    }

    /**
     * Starts or restarts playback in the state held by playing.
     */
    protected final void startPlayback() {
        startPlayer(playing);
    }

    /**
     * Drops any current binding first so binding again yields a fresh onServiceConnected. The
     * service is started before it is bound so it keeps running after an unbind, which background
     * playback needs. While casting nothing is played locally; only the cast flag is updated.
     */
    private void startPlayer(boolean play){
        playing = play;
        detachPlayer(true);
        progressRunning = false;
        tracker.setAnalyticsInfo("Audio", source.resolvedUrl);
        if (casting) {
            setCurrentlyCasted(source.getContentId() == CastManager.getInstance().getCastingContentId());
        } else {
            overlay.setLoading(true);
            if (serviceIntent == null) {
                serviceIntent = new Intent(BaseApplication.getAppContext(), AudioService.class);
            }
            if (!serviceStarted) {
                AudioService.incrementUsers();
                activity.startService(serviceIntent);
                serviceStarted = true;
            }
            activity.bindService(serviceIntent, serviceConnection,
                    Context.BIND_AUTO_CREATE);
            setScreenOnNoBackgroundAudio(true);
        }
    }

    /**
     * Activity class the notification should reopen, or null without a host activity.
     */
    private Class<? extends Activity> getNotificationIntentClass(){
        Class<? extends Activity> notificationActivityClass = null;
        if (activity != null) {
            notificationActivityClass = activity.getClass();
        }
        return notificationActivityClass;
    }

	/*
     * OnClickListener methods
	 */

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (v.getId() == R.id.resume_media) {
            viewState.resumePosition = 1;
            AnalyticsTracker.trackEvent("Audio", "resume");
            // Converts the saved resume point to milliseconds: 75 seconds becomes 75000.
            resumeMs = resumeSecs * 1000;
            if (casting) {
                castLoad(resumeMs);
                overlay.setState(OverlayState.READY);
            } else {
                overlay.setState(OverlayState.NONE);
                startPlayer(true);
            }
        } else if (v.getId() == R.id.start_from_beginning) {
            AnalyticsTracker.trackEvent("Audio", "start_from_beginning");
            if (casting) {
                overlay.setState(OverlayState.READY);
                castLoad(0L);
            } else {
                overlay.setState(OverlayState.NONE);
                startPlayer(true);
            }
        } else if (casting) {
            if (!currentlyCasted) {
                castLoad(0);
            }
        } else if (id == R.id.video_ctrl_play_btn || id == R.id.video_ctrl_pause_btn) {
            togglePlayback();
            updateControls();
            // playing was updated from the service by updateControls, so the event names the new
            // state.
            AnalyticsTracker.trackEvent("Audio",
                    playing ? "play" : "pause",
                    source.resolvedUrl);
        } else if (id == R.id.video_ctrl_rewind_btn) {
            // rewind 10 seconds
            if (service != null) {
                long rewind = service.getCurrentPosition();
                // Steps back 10000 ms and refreshes the seek bar at once instead of waiting for
                // the next tick.
                rewind -= 10 * DateUtils.SECOND_IN_MILLIS;
                service.seekTo(rewind);
                updateProgress();
            }
        } else {
            // Clicks elsewhere only act as replay. Clearing resumeMs and trackingStarted starts
            // from 0 and resets the tracker on the next onPlaybackStarted.
            if (overlay.isReplayVisible()) {
                audioRoot.setVisibility(View.VISIBLE);
                overlay.setState(OverlayState.NONE);
                resumeMs = 0;
                trackingStarted = false;
                startPlayer(true);
                setPlayingState(true);
            }
        }
    }

	/*
     * OnSeekBarChangeListener methods
	 */

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        userSeeking = true;
        // Pauses playback for the drag so it does not move while the user seeks, and only once per
        // drag.
        if (service != null && service.isPlaying()
                && !pausedForSeek) {
            service.pause(true);
            pausedForSeek = true;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (service != null && fromUser) {
            // Maps the bar back to time: progress 500 of a seekMax of 1000 on a 200000 ms track
            // seeks to 100000 ms. Only user changes seek, so setProgress calls from updateProgress
            // do not trigger seeks.
            long time = service.getDuration() * progress / seekMax;
            service.seekTo(time);
            if (positionText != null)
                positionText.setText(AppUtils.formatDuration(time));
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        userSeeking = false;
        if (service != null && pausedForSeek) {
            service.resume();
            pausedForSeek = false;
        }
        // Resumes the tick and tracker, which were halted while userSeeking was true.
        startTracking();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (service == null) {
            return super.dispatchKeyEvent(event);
        }
        boolean wasHandled = false;
        int keyCode = event.getKeyCode();
        // Acts only on the first down event, so key repeats and key-up events do not toggle twice;
        // the three handled groups still consume those events.
        boolean uniqueDown = event.getRepeatCount() == 0
                && event.getAction() == KeyEvent.ACTION_DOWN;
        switch (keyCode) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_SPACE:
                if (uniqueDown) {
                    togglePlayback();
                    updateControls();
                    if (playView != null) {
                        playView.requestFocus();
                    }
                    AnalyticsTracker.trackEvent("Audio",
                            playing ? "play" : "pause",
                            source.resolvedUrl);
                }
                wasHandled = true;
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (uniqueDown && !service.isPlaying()) {
                    service.resume();
                    startTracking();
                    updateControls();
                    AnalyticsTracker.trackEvent("Audio",
                            "play", source.resolvedUrl);
                }
                wasHandled = true;
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_STOP:
                if (uniqueDown && service.isPlaying()) {
                    service.pause(true);
                    updateControls();
                    AnalyticsTracker.trackEvent("Audio",
                            "pause", source.resolvedUrl);
                }
                wasHandled = true;
                break;
        }
        if (!wasHandled) {
            return super.dispatchKeyEvent(event);
        }
        return true;
    }

    @Override
    public final void onMediaPrepared() {
        overlay.setLoading(false);
        updateProgress();
    }

    @Override
    public final void onPlaybackStarted() {
        if (service != null) {
            audioRoot.setVisibility(View.VISIBLE);
            overlay.setState(OverlayState.NONE);
            if (videoEventListener != null) {
                videoEventListener.onVideoResumed();
            }
            AnalyticsTracker.trackEvent("Audio",
                    "play", source.resolvedUrl);
            // Sets the tracker's reporting interval from the track duration.
            progressInterval.intervalMs = StatsPixel.retryDelay(service.getDuration());
            // The tracker is reset and gets an interval at the current position once per
            // playthrough, not on every restart.
            if (!trackingStarted) {
                trackingStarted = true;
                tracker.reset();
                progressInterval.onInterval(service.getCurrentPosition());
            }
            startTracking();
        }
    }

    @Override
    public final void onPlaybackResumed() {
        if (service != null) {
            ComScoreTracker.getInstance().startContent(source, (int)service.getDuration());
            setScreenOnNoBackgroundAudio(true);
        }
    }

    @Override
    public final void onPlaybackPaused() {
        // A pause made by a seek drag is not reported to ComScore and does not change the screen
        // flag.
        if (!userSeeking) {
            ComScoreTracker.getInstance().stop(false);
            setScreenOnNoBackgroundAudio(false);
        }
    }

    @Override
    public final void onPlaybackCompleted() {
        // finishPlayback runs before markCompleted, so the tracker is marked completed after the
        // player is released.
        finishPlayback();
        tracker.markCompleted();
        setScreenOnNoBackgroundAudio(false);
        if (videoEventListener != null) {
            videoEventListener.onVideoEnded(null);
        }
    }

    /**
     * Releases the service without remembering the position so the next play starts from zero. The
     * next startPlayback plays only when the source auto-plays. With no service, updateProgress
     * shows position 0, and the closing stop reports ComScore as ended.
     */
    private void finishPlayback() {
        detachPlayer(false);
        playing = source.autoPlay;
        progressRunning = false;
        audioRoot.setVisibility(View.GONE);
        overlay.showEndOrReplay();
        updateProgress();
        stopProgressUpdates(true, true);
    }

	/*
     * Lifecycle methods
	 */

    @Override
    public void setTopContent(final boolean topContent) {
        // Only a change of top state acts. Leaving the top detaches the local player, keeping the
        // position, unless casting. Becoming top registers cast listeners, which syncs the cast
        // state, and starts playback unless the end card is showing.
        if (topContentShown != topContent) {
            if (!topContent) {
                registerCastListeners(false);
                if (!casting)
                    detachPlayer(true);
            } else {
                registerCastListeners(true);
                if (casting) {
                    setCurrentlyCasted(source.getContentId() == CastManager.getInstance().getCastingContentId());
                } else {
                    if (!overlay.isInAnyState(new OverlayState[]{OverlayState.END_CARD})) {
                        startPlayback();
                    }
                }
            }
            topContentShown = topContent;
        }
    }

    @Override
    public void onDetach() {
        // When detached while the host is paused, only the cast listeners and tracker listeners
        // are released.
        if (!paused) {
            detachPlayer(false);
            ComScoreTracker.getInstance().stop(true);
            topContentShown = false;
            if (activity instanceof LifecycleHost
                    && !activity.isFinishing()) {
                ((LifecycleHost)activity).removeListener(this);
            }
        }
        registerCastListeners(false);
        tracker.clearListeners();
    }

    @Override
    public void onCreate(Activity activity, Fragment fragment, Bundle savedInstanceState) {
    }

    @Override
    public void onRestart(Activity activity, Fragment fragment) {
    }

    @Override
    public void onStart(Activity activity, Fragment fragment) {
    }

    @Override
    public void onPause(Activity activity, Fragment fragment) {
        paused = true;
        // Stops UI ticks without ending ComScore. With background audio allowed and playing, the
        // service stays started behind a notification and is only unbound. Otherwise the player is
        // detached with its position remembered, and the prior play state is kept for onResume.
        if (topContentShown && !casting) {
            stopProgressUpdates(false, false);
            progressRunning = false;
            if (service != null) {
                boolean playing = service.isPlaying();
                if (backgroundPlayback && Preferences.isBackgroundAudioEnabled(activity) && playing) {
                    service.showNotification(getNotificationIntentClass());
                    resumeFromNotification = true;
                    AudioService.unbindSafely(activity, service, serviceConnection);
                    service = null;
                } else {
                    detachPlayer(true);
                    this.playing = playing;
                }
            }
        }
    }

    @Override
    public void onResume(Activity activity, Fragment fragment) {
        paused = false;
        if (topContentShown && !casting
                && !overlay.isInAnyState(new OverlayState[]{OverlayState.END_CARD})) {
            // Rebinds to the still-running service after notification playback; otherwise starts
            // playback from the remembered position.
            if (backgroundPlayback && Preferences.isBackgroundAudioEnabled(activity) && resumeFromNotification) {
                activity.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                startPlayback();
            }
        }
    }

    @Override
    public void onStop(Activity activity, Fragment fragment) {
    }

    @Override
    public void onDestroy(Activity activity, Fragment fragment) {
    }

    @Override
    public final void onReady() {
        if (AppUtils.isActivityAlive(activity)) {
            // Posted to the UI thread because it changes views and may start playback.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resumeSecs = PlaybackTracker.getResumePosition(source);
                    // Offers the resume overlay only when a resume point exists and this content
                    // is not already on the cast device.
                    if (resumeSecs > 0
                            && source.getContentId() != CastManager.getInstance().getCastingContentId()) {
                        overlay.setState(OverlayState.RESUME_MEDIA);
                    } else {
                        startPlayback();
                    }
                }
            });
        }
    }

    @Override
    public final void onFailed() {
        if (AppUtils.isActivityAlive(activity)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    overlay.setLoading(false);
                    // Releases the player and shows the end or replay overlay as if playback had
                    // finished.
                    finishPlayback();
                }
            });
        }
    }

    /**
     * Sends this content to the cast device at the given position in milliseconds and marks it as
     * cast.
     */
    private void castLoad(long seekPosition) {
        CastManager.getInstance().loadMedia(source.getContentId(), source.resolvedUrl,
                seekPosition, source.content.title, thumbnailUrl, source.content.alternateMediaUsed);
        setCurrentlyCasted(true);
    }

    private void registerCastListeners(boolean registered) {
        CastManager manager = CastManager.getInstance();
        if (registered) {
            manager.addSessionListener(this);
            manager.addMediaListener(this);
            manager.addPlaybackListener(this);
            // Pushes the current cast state through onCastStateChanged so the view syncs at once;
            // it does nothing if the state is unchanged.
            onCastStateChanged(manager.isCasting());
        } else {
            manager.removeSessionListener(this);
            manager.removeMediaListener(this);
            manager.removePlaybackListener(this);
        }
    }

    private void setCurrentlyCasted(boolean currentlyCasted) {
        this.currentlyCasted = currentlyCasted;
        // Hides the play action while this content is on the cast device.
        overlay.setPlayAction(currentlyCasted ? PlayAction.NONE : PlayAction.PLAY);
    }

    @Override
    public final void onCastStateChanged(boolean casting) {
        // Acts only on a real change of state, so repeated notices from registerCastListeners do
        // nothing.
        if (this.casting != casting) {
            this.casting = casting;
            if (!casting) {
                // Casting ended without this content being cast but with a resume point, so the
                // resume overlay is offered instead of playing.
                if (!currentlyCasted && resumeSecs > 0) {
                    if (AppUtils.isActivityAlive(activity)) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                overlay.setStateWithAction(
                                        OverlayState.RESUME_MEDIA, PlayAction.NONE);
                            }
                        });
                    }
                } else {
                    // continue locally from the last cast position
                    if (currentlyCasted)
                        resumeMs = castPosition;
                    if (AppUtils.isActivityAlive(activity)) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                overlay.setPlayAction(PlayAction.NONE);
                                audioRoot.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                    // Restarts locally and plays only if this content was being cast; resumeMs
                    // then holds the last cast position.
                    startPlayer(currentlyCasted);
                    setPlayingState(currentlyCasted);
                }
            } else {
                // start casting
                final boolean localPlayback = service != null && service.isPlaying();
                if (localPlayback) {
                    castLoad(service.getCurrentPosition());
                } else {
                    setCurrentlyCasted(source != null && source.getContentId()
                            == CastManager.getInstance().getCastingContentId());
                }
                detachPlayer(false);
                if (AppUtils.isActivityAlive(activity)) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!localPlayback && resumeSecs > 0) {
                                overlay.setStateWithAction(
                                        OverlayState.RESUME_MEDIA, PlayAction.NONE);
                            } else {
                                overlay.setState(OverlayState.NONE);
                            }
                            audioRoot.setVisibility(View.GONE);
                        }
                    });
                }
            }
        }
    }

    @Override
    public final void onMediaUpdated(int mediaId, String title, String device, String imageUrl, long duration) {
        // Marks this view as cast only when the media now on the cast device has this content's
        // id.
        setCurrentlyCasted(source.getContentId() == mediaId);
    }

    @Override
    public final void onCastStopped() {
        // nothing to do here
    }

    @Override
    public final void onCastConnectionChanged(boolean connected) {
        // nothing to do here
    }

    @Override
    public final void onPlayStateChanged(boolean playing) {
        // nothing to do here
    }

    @Override
    public final void onPositionChanged(long mediaPos) {
        // Kept only while this content is being cast, so castPosition always belongs to this
        // content.
        if (currentlyCasted)
            castPosition = mediaPos;
    }

}
