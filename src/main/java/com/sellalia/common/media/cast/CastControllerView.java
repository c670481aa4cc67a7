/*
 * Shows the state of a Cast session as a strip of poster, title, device and playback controls, and
 * is driven by CastManager while attached to a window. showConnecting puts up a placeholder, and
 * onMediaUpdated fills in the real media and chooses between a live layout and a seekable one.
 * Clicking the view toggles between a thin progress bar and a full controls row; hideControlsTask
 * collapses the row again 10 s after the last interaction. Play, pause and seek requests go
 * through CastManager's mediaPlayer and apiClient. Results come back only through the listener
 * callbacks.
 */
package com.sellalia.common.media.cast;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sellalia.common.R;
import com.sellalia.common.network.ImageDownloader;
import com.sellalia.common.util.AppUtils;
import com.sellalia.common.util.DebugLog;
import com.sellalia.common.view.MaxSizeLayout;
import com.sellalia.common.view.image.AnimationImageView;
import com.sellalia.common.view.image.DownloadedImageView;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * UI for Chromecast controls.
 */
public class CastControllerView extends MaxSizeLayout implements
        View.OnClickListener, SeekBar.OnSeekBarChangeListener, CastManager.MediaListener,
        CastManager.PlaybackListener, ImageDownloader.ImageDownloadListener {

    /**
     * True while the full controls row is shown instead of the thin progress bar;
     * updateLayoutHeight uses it to choose between expandedHeight and collapsedHeight.
     */
    private boolean controlsExpanded;
    /**
     * Set by showConnecting. Cleared by media info, onCastStopped or the 20 s hideViewTask. While
     * it is true the casting height is used, and empty media updates do not hide the view.
     */
    private boolean connecting;
    private boolean playing;
    /**
     * Set when the media duration is Long.MAX_VALUE. It stops play-state icon changes and position
     * updates from touching the controls.
     */
    private boolean live;

    /**
     * Runs the delayed hide tasks and the posted position text. Each post of hideControlsTask is
     * preceded by removeCallbacks so only one collapse is pending.
     */
    Handler handler;

    /**
     * Layout sizes read by updateLayoutHeight; width is applied unchanged in every state.
     */
    int width;
    int expandedHeight;
    int collapsedHeight;
    int castingHeight;

    View controlsLayout;
    ImageView playPauseButton;
    TextView titleView;
    TextView deviceView;
    TextView positionView;
    TextView durationView;
   SeekBar seekBar;
   DownloadedImageView posterImage;
    AnimationImageView loadingIndicator;
    ProgressBar progressBar;
    boolean fullscreen;

    /**
     * Collapses the expanded controls back to the progress bar. It is scheduled 10 s after
     * expanding, after a play/pause tap and after a seek drag ends.
     */
    private Runnable hideControlsTask = new Runnable() {
        @Override
        public void run() {
            progressBar.setVisibility(View.VISIBLE);
            controlsLayout.setVisibility(View.GONE);
            controlsExpanded = false;
            updateLayoutHeight();
        }
    };

    /**
     * Hides the view if the connecting placeholder is still up 20 s after showConnecting. The
     * connecting check makes it do nothing once media info has arrived.
     */
    private Runnable hideViewTask = new Runnable() {
        @Override
        public void run() {
            // Media info clears connecting first, so a timeout posted by showConnecting does
            // nothing once real media has been shown.
            if (connecting) {
                setVisibility(View.GONE);
                connecting = false;
            }
        }
    };

    public CastControllerView(Context context) {
        super(context);
    }

    public CastControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CastControllerView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        CastManager.getInstance().addMediaListener(this);
        CastManager.getInstance().addPlaybackListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        CastManager.getInstance().removeMediaListener(this);
        CastManager.getInstance().removePlaybackListener(this);
    }

    /**
     * In fullscreen mode the background is left as it is. Otherwise landscape gets the full shadow
     * drawable and portrait gets the top-only shadow.
     */
    public final void updateShadow(Configuration newConfig) {
        if (!fullscreen) {
            final boolean landscape =
                    newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
            setBackgroundResource(landscape ? R.drawable.cast_ctrl_shadow
                    : R.drawable.cast_ctrl_shadow_top);
        }
    }

    /**
     * Connecting or live state always wins. For example, a live stream with controlsExpanded still
     * true gets castingHeight; otherwise the expanded flag picks expandedHeight or
     * collapsedHeight. If the view has no layout params yet, new FrameLayout params are created
     * with the chosen size.
     */
    private void updateLayoutHeight() {
        final int height;
        if (connecting || live) {
            height = castingHeight;
        } else {
            height = controlsExpanded ? expandedHeight : collapsedHeight;
        }
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null) {
            params = new FrameLayout.LayoutParams(width, height);
        } else {
            params.width = width;
            params.height = height;
        }
        setLayoutParams(params);
    }

    @Override
    public void onClick(View v) {
        // The playing flag decides whether pause or play is sent. Nothing is sent unless both
        // mediaPlayer and apiClient exist, and exceptions are logged rather than thrown. The icon
        // is not changed here; it changes when onPlayStateChanged reports the new state.
        if (v == playPauseButton) {
            if (playing) {
                CastManager manager = CastManager.getInstance();
                if (manager.mediaPlayer != null) {
                    CastMediaPlayer player = manager.mediaPlayer;
                    GoogleApiClient apiClient = manager.apiClient;
                    if (apiClient != null) {
                        try {
                            player.pause(apiClient).setResultCallback(
                                    CastMediaPlayer.RequestType.PAUSE);
                        } catch (Exception e) {
                            CastMediaPlayer.logError(
                                    CastMediaPlayer.RequestType.PAUSE.label, null, e);
                        }
                    }
                }
            } else {
                CastManager manager = CastManager.getInstance();
                if (manager.mediaPlayer != null) {
                    CastMediaPlayer player = manager.mediaPlayer;
                    GoogleApiClient apiClient = manager.apiClient;
                    if (apiClient != null) {
                        try {
                            player.play(apiClient).setResultCallback(
                                    CastMediaPlayer.RequestType.PLAY);
                        } catch (Exception e) {
                            CastMediaPlayer.logError(
                                    CastMediaPlayer.RequestType.PLAY.label, null, e);
                        }
                    }
                }
            }
            // Restarts the auto-collapse so the controls stay up for 10 s after each tap.
            handler.removeCallbacks(hideControlsTask);
            handler.postDelayed(hideControlsTask, 10000L);
        } else {
            // Any other click, in practice the view itself, toggles between progress bar and
            // controls row. The pending collapse is always cancelled, and a new one is scheduled
            // only when expanding.
            handler.removeCallbacks(hideControlsTask);
            if (controlsExpanded) {
                progressBar.setVisibility(View.VISIBLE);
                controlsLayout.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.GONE);
                controlsLayout.setVisibility(View.VISIBLE);
                handler.postDelayed(hideControlsTask, 10000L);
            }
            controlsExpanded = !controlsExpanded;
            updateLayoutHeight();
        }
    }

    /**
     * Shows a placeholder while a session connects: no play/pause button, no progress, and the
     * view itself is not clickable. connecting must be set before updateLayoutHeight so that the
     * casting height is chosen.
     */
    public final void showConnecting(final String title, final String device,
            final String poster) {
        connecting = true;
        playPauseButton.setVisibility(View.INVISIBLE);
        titleView.setText(title);
        deviceView.setText(getResources().getString(R.string.cast_to_device,
                device));
        loadPoster(poster);
        updateLayoutHeight();
        setProgressVisibility(View.GONE);
        setOnClickListener(null);
        setVisibility(View.VISIBLE);
        handler.postDelayed(hideViewTask, 20000L);
    }

    @Override
    public final void onMediaUpdated(final int contentId, final String title,
            final String device, final String poster, final long duration) {
        // An empty title or device means there is no media to show.
        DebugLog
                .logDebug(CastControllerView.class, "title: " + title
                        + ", device: " + device + ", duration: " + duration);
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(device)) {
            // While the connecting placeholder is up, an empty update leaves it in place; it is
            // then cleared by onCastStopped or the 20 s timeout.
            if (!connecting) {
                setVisibility(View.GONE);
                loadPoster(null);
            }
        } else {
            // Clearing connecting before updateLayoutHeight lets the expanded or collapsed height
            // be used, and it turns a pending hideViewTask into a no-op.
            connecting = false;
            titleView.setText(title);
            deviceView.setText(getResources().getString(
                    R.string.cast_to_device, device));
            loadPoster(poster);

            // A duration of Long.MAX_VALUE marks a live stream. The button then shows the live
            // icon, all click handling is removed and progress is hidden, so the view cannot
            // expand.
            live = duration == Long.MAX_VALUE;
            if (live) {
                playPauseButton.setImageResource(R.drawable.ic_live);
                playPauseButton.setContentDescription(getResources()
                        .getString(R.string.video_ctrl_live));
                playPauseButton.setOnClickListener(null);
                setOnClickListener(null);
                setProgressVisibility(View.GONE);
            } else {
                // Reapplies the play or pause icon for the stored playing state, since an earlier
                // live update may have replaced it with the live icon.
                onPlayStateChanged(playing);
                playPauseButton.setOnClickListener(this);
                setOnClickListener(this);
                // Both bars share the duration as their maximum, so each position from
                // onPositionChanged maps onto them the same way.
                progressBar.setMax((int) duration);
                seekBar.setMax((int) duration);
                durationView.setText(AppUtils.formatDuration(duration));
                setProgressVisibility(View.VISIBLE);
            }
            playPauseButton.setVisibility(View.VISIBLE);

            updateLayoutHeight();
            setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only a pending connecting placeholder is hidden here; a view already showing media is left
     * as it is.
     */
    @Override
    public final void onCastStopped() {
        if (connecting) {
            connecting = false;
            setVisibility(View.GONE);
        }
    }

    /**
     * For a non-empty URL it starts the loading animation and downloads with this view as
     * listener, and onImageDownloadComplete stops the animation. A null or empty URL hides the
     * poster.
     */
    private void loadPoster(String imageUrl) {
        if (!TextUtils.isEmpty(imageUrl)) {
            loadingIndicator.showAnimation(true);
            posterImage.setVisibility(View.VISIBLE);
            posterImage.download(imageUrl, 0, this);
        } else {
            loadingIndicator.showAnimation(false);
            posterImage.setVisibility(View.GONE);
        }
    }

    /**
     * VISIBLE shows exactly one of the two, chosen by controlsExpanded, so expansion state
     * survives a hide and show. Any other value is applied to both.
     */
    private void setProgressVisibility(int visibility) {
        if (visibility == View.VISIBLE) {
            if (controlsExpanded) {
                progressBar.setVisibility(View.GONE);
                controlsLayout.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
                controlsLayout.setVisibility(View.GONE);
            }
        } else {
            progressBar.setVisibility(visibility);
            controlsLayout.setVisibility(visibility);
        }
    }

    @Override
    public final void onPlayStateChanged(final boolean isPlaying) {
        // Stored even for live media, so that a later non-live onMediaUpdated shows the right icon
        // through onPlayStateChanged(playing).
        playing = isPlaying;
        if (!live) {
            if (playing) {
                playPauseButton.setImageResource(R.drawable.cast_ctrl_btn_pause);
                playPauseButton.setContentDescription(getResources().getString(R.string.video_button_pause_description));
            } else {
                playPauseButton.setImageResource(R.drawable.cast_ctrl_btn_play);
                playPauseButton.setContentDescription(getResources().getString(R.string.video_button_play_description));
            }
        }
    }

    @Override
    public final void onPositionChanged(final long position) {
        // The bars are set directly, while the position text is posted to the handler.
        if (!live) {
            progressBar.setProgress((int) position);
            seekBar.setProgress((int) position);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    positionView.setText(AppUtils.formatDuration(position));
                }
            });
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        // SeekBar also calls this for the programmatic setProgress in onPositionChanged with
        // fromUser false. The guard keeps those calls from sending seeks back to the receiver.
        // Each step of a user drag sends its own seek request.
        if (fromUser) {
            CastManager manager = CastManager.getInstance();
            long position = progress;
            if (manager.mediaPlayer != null) {
                CastMediaPlayer player = manager.mediaPlayer;
                GoogleApiClient apiClient = manager.apiClient;
                if (apiClient != null) {
                    try {
                        // The third argument, 0, is RemoteMediaPlayer.RESUME_STATE_UNCHANGED, so
                        // seeking keeps the current play or pause state.
                        player.seek(apiClient, position, 0).setResultCallback(
                                CastMediaPlayer.RequestType.SEEK);
                    } catch (Exception e) {
                        CastMediaPlayer.logError(
                                CastMediaPlayer.RequestType.SEEK.label, null, e);
                    }
                }
            }
            // Updates the label at once instead of waiting for the next position report.
            positionView.setText(AppUtils.formatDuration(position));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Holds the controls open for the whole drag.
        handler.removeCallbacks(hideControlsTask);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Restarts the 10 s collapse once the finger lifts.
        handler.postDelayed(hideControlsTask, 10000L);
    }

    @Override
    public void onImageDownloadComplete(ImageView view, boolean isSuccessful) {
        // The animation stops on success and on failure alike; the poster view stays visible
        // either way.
        loadingIndicator.showAnimation(false);
    }
}
